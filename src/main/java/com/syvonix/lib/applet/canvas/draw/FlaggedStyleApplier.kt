/*
 * Draws an arc from parsed arc values, passing the center, radius, start and end angles and the
 * direction flag straight through to the canvas.
 */
package com.syvonix.lib.applet.canvas.draw

internal object FlaggedStyleApplier : (CanvasContext, CanvasOperations.FlaggedStyle) -> Unit {

    override fun invoke(canvas: CanvasContext, style: CanvasOperations.FlaggedStyle) {
        canvas.arc(
            style.x, style.y,
            style.radius, style.startAngle,
            style.endAngle, style.anticlockwise
        )
    }
}
