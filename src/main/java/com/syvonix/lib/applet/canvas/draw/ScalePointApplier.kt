/*
 * Scales the canvas by x and y, first turning any zero factor into 1.
 */
package com.syvonix.lib.applet.canvas.draw

internal object ScalePointApplier : (CanvasContext, CanvasOperations.PointArgs) -> Unit {

    override fun invoke(canvas: CanvasContext, args: CanvasOperations.PointArgs) {
        // This writes into args, so the caller's object keeps the replaced value; for example (0,
        // 2) scales by (1, 2).
        if (args.x == 0.0f) {
            args.x = 1.0f
        }
        if (args.y == 0.0f) {
            args.y = 1.0f
        }
        canvas.scale(args.x, args.y)
    }
}
