package com.syvonix.lib.applet.canvas.draw

/**
 * Takes no real argument and only forwards finish to the canvas (its flush).
 */
internal object FinishApplier : (CanvasContext, Unit) -> Unit {

    override fun invoke(canvas: CanvasContext, unit: Unit) {
        canvas.flush()
    }
}
