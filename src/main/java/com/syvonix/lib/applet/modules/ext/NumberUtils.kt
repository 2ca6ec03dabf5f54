package com.syvonix.lib.applet.modules.ext

import android.content.Context

object NumberUtils {

    /** Density-independent pixels to pixels, rounded. */
    fun dp2px(dp: Int, context: Context): Int = dp2px(dp.toDouble(), context)

    fun dp2px(dp: Double, context: Context): Int =
        Math.round(dp * context.resources.displayMetrics.density).toInt()

    /** NaN (a missing JSON number) and null count as 0. */
    fun orZero(value: Number?): Double = orDefault(value).toDouble()

    /** The value, or [defaultValue] when it is null or NaN. */
    @JvmOverloads
    fun orDefault(value: Number?, defaultValue: Number = 0): Number =
        if (value == null || value.toDouble().isNaN()) defaultValue else value

    /** A JSON number that may be missing, as a number (0 when missing). */
    fun toNumber(value: Number?): Number = orDefault(value)

    /** dp (0 when missing) to pixels, rounded. */
    fun toPixels(dp: Number?, context: Context): Int = dp2px(orZero(dp), context)

    fun toPx(dp: Number?, context: Context): Int = toPixels(dp, context)

    /** A JSON number that may be missing, as an Int (0 when missing). */
    fun ensureInt(value: Number?): Int = orDefault(value).toInt()
}
