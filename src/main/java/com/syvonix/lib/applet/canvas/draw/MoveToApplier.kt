/*
 * Moves the canvas path's current point to x and y without drawing a line.
 */
package com.syvonix.lib.applet.canvas.draw

internal object MoveToApplier : (CanvasContext, CanvasOperations.PointArgs) -> Unit {

    override fun invoke(canvas: CanvasContext, args: CanvasOperations.PointArgs) {
        canvas.moveTo(args.x, args.y)
    }
}
