/*
 * Extends the canvas path with a line to the point's x and y coordinates.
 */
package com.syvonix.lib.applet.canvas.draw

internal object LineToApplier : (CanvasContext, CanvasOperations.PointArgs) -> Unit {

    override fun invoke(canvas: CanvasContext, args: CanvasOperations.PointArgs) {
        canvas.lineTo(args.x, args.y)
    }
}
