/*
 * Adds an arcTo segment to the canvas path from the parsed values: two points and a radius.
 */
package com.syvonix.lib.applet.canvas.draw

internal object QuintetApplier : (CanvasContext, CanvasOperations.QuintetValues) -> Unit {

    override fun invoke(canvas: CanvasContext, values: CanvasOperations.QuintetValues) {
        canvas.arcTo(values.x1, values.y1, values.x2, values.y2, values.radius)
    }
}
