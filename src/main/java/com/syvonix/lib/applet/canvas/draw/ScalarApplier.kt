/*
 * Rotates the canvas by the single float value passed in.
 */
package com.syvonix.lib.applet.canvas.draw

internal object ScalarApplier : (CanvasContext, Float) -> Unit {

    override fun invoke(canvas: CanvasContext, value: Float) {
        canvas.rotate(value)
    }
}
