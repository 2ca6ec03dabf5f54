/*
 * Calls flush on the canvas; the Unit argument carries nothing.
 */
package com.syvonix.lib.applet.canvas.draw

internal object FlushApplier : (CanvasContext, Unit) -> Unit {

    override fun invoke(canvas: CanvasContext, unit: Unit) {
        canvas.flush()
    }
}
