/*
 * Draws the source rectangle sx, sy, sw, sh of the image into the destination rectangle dx, dy,
 * dw, dh.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.DrawImageArgs

internal object DrawImageApplier {

    fun apply(context: CanvasContext, args: DrawImageArgs) {
        // A null image makes the operation do nothing rather than fail.
        args.image?.let {
            context.drawImage(
                it,
                args.sx,
                args.sy,
                args.sw,
                args.sh,
                args.dx,
                args.dy,
                args.dw,
                args.dh
            )
        }
    }

}
