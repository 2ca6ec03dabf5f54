/*
 * Produces a cropped copy of the target's bitmap, with the crop measured against the target's
 * logical size rather than the bitmap's pixel size.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Bitmap
import com.syvonix.lib.applet.canvas.image.BitmapBuffer
import com.syvonix.lib.applet.canvas.base.CanvasTarget
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Canvas to take snapshot.
 *
 * @property[target] Canvas target.
 */
class SnapshotCanvas(
    private val target: CanvasTarget
) : CanvasOperations(target) {

    /**
     * Width and height are clipped to the right and bottom edges; for example, a logical width of
     * 100 with x 80 and w 50 gives a crop 20 wide.
     */
    override fun crop(x: Int, y: Int, w: Int, h: Int): BitmapBuffer {
        // Rescaling to the rounded logical size first makes the caller's logical coordinates line
        // up with the scaled bitmap's pixels.
        val scalePair = Bitmap.createScaledBitmap(
            target.bitmap,
            target.logicSize.width.roundToInt(), target.logicSize.height.roundToInt(),
            true
        )
        val subset = Bitmap.createBitmap(
            scalePair, x, y,
            min(w, scalePair.width - x),
            min(h, scalePair.height - y)
        )
        scalePair.recycle()
        return BitmapBuffer(subset)
    }

    private companion object
}
