/*
 * Shifts the canvas origin by the point's x and y through translate.
 */
package com.syvonix.lib.applet.canvas.draw

internal object TranslateApplier : (CanvasContext, CanvasOperations.PointArgs) -> Unit {

    override fun invoke(canvas: CanvasContext, args: CanvasOperations.PointArgs) {
        canvas.translate(args.x, args.y)
    }
}
