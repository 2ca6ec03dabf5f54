/*
 * Sets the canvas line width from the single float value, unchanged.
 */
package com.syvonix.lib.applet.canvas.draw

internal object FloatSetter : (CanvasContext, Float) -> Unit {

    override fun invoke(canvas: CanvasContext, value: Float) {
        canvas.setLineWidth(value)
    }
}
