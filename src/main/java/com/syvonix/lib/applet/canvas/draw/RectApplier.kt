/*
 * Fills a rectangle at x, y with the parsed width and height through fillRect.
 */
package com.syvonix.lib.applet.canvas.draw

internal object RectApplier : (CanvasContext, CanvasOperations.RectValues) -> Unit {

    override fun invoke(canvas: CanvasContext, rect: CanvasOperations.RectValues) {
        canvas.fillRect(rect.x, rect.y, rect.width, rect.height)
    }
}
