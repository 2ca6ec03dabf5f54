/*
 * Codec for putImageData. Parse decodes a JSON object holding base64 pixel bytes into a bitmap,
 * along with a target position and a dirty rectangle. Apply then writes that bitmap onto the
 * context. The bitmap is built during parse, so apply only passes stored values through.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Bitmap
import android.util.Base64
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ImageDataArgs
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.OperationCodec
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ParseResult
import com.syvonix.lib.applet.canvas.image.BitmapBuffer
import com.syvonix.lib.applet.modules.ext.orDefault
import org.json.JSONArray
import org.json.JSONException
import java.nio.ByteBuffer

internal class ImageDataCodec : OperationCodec<ImageDataArgs> {

    @Throws(JSONException::class)
    override fun parse(array: JSONArray): ParseResult<ImageDataArgs> {
        val obj = array.optJSONObject(0)
        // A missing first element makes obj null and fails here. Missing imgData, width, height,
        // data, x or y throws JSONException.
        val imgData = obj.getJSONObject("imgData")
        val width = imgData.getInt("width")
        val height = imgData.getInt("height")
        val data = imgData.getString("data")
        val x = obj.getDouble("x").orDefault(0.0).toFloat()
        val y = obj.getDouble("y").orDefault(0.0).toFloat()
        val dirtyX = obj.optInt("dirtyX", 0)
        val dirtyY = obj.optInt("dirtyY", 0)
        // The dirty rectangle defaults to the whole image: origin 0, 0 with the image's width and
        // height.
        val dirtyWidth = obj.optInt("dirtyWidth", width)
        val dirtyHeight = obj.optInt("dirtyHeight", height)
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        // Rejects non-positive sizes and data shorter than width*height*4 bytes. Long math keeps
        // 50000 by 50000 (10,000,000,000 bytes) from overflowing Int. Extra trailing bytes are
        // allowed.
        if (width <= 0 || height <= 0 || width.toLong() * height.toLong() * 4L > bytes.size.toLong()) {
            return ParseResult.empty()
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Raw bytes are copied straight into the bitmap, so the data must already be in its
        // 4-byte-per-pixel memory layout.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
        val bitmapBuffer = BitmapBuffer(bitmap)
        return ParseResult.success(
            ImageDataArgs(
                bitmapBuffer,
                x,
                y,
                dirtyX,
                dirtyY,
                dirtyWidth,
                dirtyHeight
            )
        )
    }

    override fun apply(
        context: CanvasContext,
        args: ImageDataArgs
    ) {
        // x and y are truncated toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
        context.putImageData(
            args.buffer,
            args.x.toInt(),
            args.y.toInt(),
            args.dirtyX,
            args.dirtyY,
            args.dirtyWidth,
            args.dirtyHeight
        )
    }

}
