package com.syvonix.lib.applet.modules.ext

import android.content.Context

object NumberUtils {

    /** Density-independent pixels to pixels, rounded. */
    fun dp2px(dp: Int, context: Context): Int = dp2px(dp.toDouble(), context)

    fun dp2px(dp: Double, context: Context): Int =
        Math.round(dp * context.resources.displayMetrics.density).toInt()

    /** NaN (a missing JSON number) counts as 0. */
    fun orZero(value: Double): Double = if (value.isNaN()) 0.0 else value
}
