/*
 * Specializes ImageDrawAction for steps built by DrawImageStepFactory. The base class receives the
 * context and draw arguments, while this subclass only performs the final bitmap copy. It keeps
 * the owning factory and the method name solely to log which canvas and call each draw belongs to.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.step.ImageDrawAction

import org.json.JSONArray

internal class ImageStepAction(
    private val owner: DrawImageStepFactory,
    private val method: String,
    private val args: JSONArray,
    context: Context,
    drawArgs: JSONArray
) : ImageDrawAction(
    context,
    drawArgs
) {
    /**
     * Copies the srcRect region of the bitmap into dstRectF, scaled to fit, using the image paint.
     */
    override fun onDrawImage(canvas: Canvas, bitmap: Bitmap, srcRect: Rect, dstRectF: RectF, paint: MyPaint) {
        // Logged on every draw, which complements the one-time log written when the image finishes
        // loading.
        FLog.d(
            "Canvas2DContext",
            "onDrawImage(${owner.factory.canvas2D.iCanvas.canvasId} - $method)"
        )
        canvas.drawBitmap(bitmap, srcRect, dstRectF, paint.toImagePaint())
    }
}
