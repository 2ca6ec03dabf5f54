/*
 * Applies one set of shadow settings to the canvas: the color, the blur and then the x and y
 * offsets, each through its own setter call.
 */
package com.syvonix.lib.applet.canvas.draw

internal object ValueSetApplier : (CanvasContext, CanvasOperations.ValueSet) -> Unit {

    override fun invoke(canvas: CanvasContext, values: CanvasOperations.ValueSet) {
        canvas.setShadowColor(values.color)
        canvas.setShadowBlur(values.blur)
        canvas.setShadowOffsetX(values.offsetX)
        canvas.setShadowOffsetY(values.offsetY)
    }
}
