/*
 * Converts dp to whole pixels by the display density.
 */
package com.syvonix.lib.applet.media.video.danmaku

import android.content.Context

object DensityUtil {

    /**
     * Rounds to the nearest pixel: 10dp at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes
     * 26.
     */
    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
