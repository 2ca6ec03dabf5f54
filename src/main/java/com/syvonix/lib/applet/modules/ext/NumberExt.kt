package com.syvonix.lib.applet.modules.ext

/** A missing JSON number (NaN) becomes [defaultValue]. */
fun Double.orDefault(defaultValue: Number): Double = if (isNaN()) defaultValue.toDouble() else this

/** Pixels to dip at the display's density. */
internal fun Int.toDip(context: android.content.Context): Float =
    this / context.resources.displayMetrics.density

/** dip to whole pixels at the display's density. */
internal fun Int.toPx(context: android.content.Context): Int =
    (this * context.resources.displayMetrics.density + 0.5f).toInt()

/** dp to pixels, rounded (NumberUtils.dp2px). */
fun Int.dp2px(context: android.content.Context): Int = NumberUtils.dp2px(this, context)

/** dp to pixels, unrounded. */
fun Int.dp2pxFloat(context: android.content.Context): Float = this * context.resources.displayMetrics.density
