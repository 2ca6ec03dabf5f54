/*
 * Adds a cubic Bezier segment to the canvas path from the six parsed values: two control points
 * and an end point.
 */
package com.syvonix.lib.applet.canvas.draw

internal object SextetApplier : (CanvasContext, CanvasOperations.SextetValues) -> Unit {

    override fun invoke(canvas: CanvasContext, values: CanvasOperations.SextetValues) {
        canvas.bezierCurveTo(values.cp1x, values.cp1y, values.cp2x, values.cp2y, values.x, values.y)
    }
}
