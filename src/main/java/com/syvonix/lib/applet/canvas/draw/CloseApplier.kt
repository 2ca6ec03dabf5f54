/*
 * Applies a close-path step to the canvas; the Unit argument carries nothing.
 */
package com.syvonix.lib.applet.canvas.draw

internal object CloseApplier : (CanvasContext, Unit) -> Unit {

    override fun invoke(canvas: CanvasContext, unit: Unit) {
        canvas.closePath()
    }
}
