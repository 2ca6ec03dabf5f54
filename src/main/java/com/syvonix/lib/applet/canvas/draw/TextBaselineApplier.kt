/*
 * Passes the baseline string unchanged to the context's setTextBaseline.
 */
package com.syvonix.lib.applet.canvas.draw

internal object TextBaselineApplier {

    fun apply(context: CanvasContext, baseline: String) {
        context.setTextBaseline(baseline)
    }

}
