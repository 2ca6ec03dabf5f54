/*
 * Draw step that loads an image asynchronously, then draws part of it into a destination
 * rectangle. The constructor resolves the source from data[0]. execute reads the geometry from the
 * other entries and starts the loader. On success it stores the bitmap, computes srcRect and
 * dstRectF, and posts the caller's callback to the main thread. onDraw hands these to the
 * subclass's onDrawImage until onRecycle releases the bitmap.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.webkit.URLUtil

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import com.syvonix.lib.applet.utils.MainThreadHandler

import org.json.JSONArray

abstract class ImageDrawAction(
    context: Context,
    private val data: JSONArray
) : AsyncDrawAction<Bitmap>() {

    companion object {
        private const val TAG = "ImageDrawAction"
    }

    private val source: String

    /**
     * Source crop in bitmap pixels; a size of zero or less means "to the bitmap's edge".
     */
    private var sx: Float = 0f
    private var sy: Float = 0f
    private var sWidth: Float = -1f
    private var sHeight: Float = -1f
    /**
     * Destination origin and size on the canvas; a size of zero or less falls back to the bitmap's
     * full size.
     */
    private var dx: Float = 0f
    private var dy: Float = 0f
    private var dWidth: Float = -1f
    private var dHeight: Float = -1f

    private val srcRect = Rect()
    private val dstRectF = RectF()

    private var result: Bitmap? = null

    init {
        var source = data.optString(0) ?: ""
        // Network URLs go to the loader unchanged; anything else is resolved as a local file, so
        // context must be the activity cast below or a ClassCastException is thrown.
        if (!URLUtil.isNetworkUrl(source)) {
            source =
                (context as FinAppHomeActivity).appConfig.getLocalFileAbsolutePath(
                    context,
                    source
                )
        }
        this.source = source
    }

    fun getData(): JSONArray {
        return data
    }

    override fun onCreate(paint: MyPaint) {

    }

    override fun onPrepare(paint: MyPaint) {

    }

    override fun execute(context: Context, function: Function1<Bitmap, Unit>) {
        val length = data.length()
        // The entry count picks the form: 3 is (image, dx, dy), 5 adds dWidth and dHeight, and 9
        // gives the source rect and then the destination rect. Any other count keeps the current
        // field values.
        when (length) {
            3 -> {
                dx = data.optDouble(1).toFloat()
                dy = data.optDouble(2).toFloat()
            }
            5 -> {
                dx = data.optDouble(1).toFloat()
                dy = data.optDouble(2).toFloat()

                dWidth = data.optDouble(3, -1.0).orDefault(-1.0).toFloat()
                dHeight = data.optDouble(4, -1.0).orDefault(-1.0).toFloat()
                FLog.d(
                    TAG,
                    "onCreate(${data.length()} dx=$dx, dy=$dy, dWidth=$dWidth, dHeight=$dHeight)"
                )
            }
            9 -> {
                sx = data.optDouble(1, 0.0).orDefault(0.0).toFloat()
                sy = data.optDouble(2, 0.0).orDefault(0.0).toFloat()
                sWidth = data.optDouble(3, -1.0).orDefault(-1.0).toFloat()
                sHeight = data.optDouble(4, -1.0).orDefault(-1.0).toFloat()
                dx = data.optDouble(5).toFloat()
                dy = data.optDouble(6).toFloat()
                dWidth = data.optDouble(7, -1.0).orDefault(-1.0).toFloat()
                dHeight = data.optDouble(8, -1.0).orDefault(-1.0).toFloat()
            }
            else -> {

            }
        }

        val imageLoader = ImageLoader.get(context)
        imageLoader.load(source, object : BitmapCallback {
            override fun onLoadSuccess(bitmap: Bitmap) {
                result = bitmap

                // Offsets are truncated to ints. With sx=10, sWidth=-1 and a 100-pixel-wide
                // bitmap, swValue = 100-10 = 90, so srcRect spans 10..100.
                val sxInt = sx.toInt()
                val syInt = sy.toInt()
                val swValue = if (sWidth <= 0f)
                    bitmap.width - sxInt else sWidth.toInt()
                val shValue = if (sHeight <= 0f)
                    bitmap.height - syInt else sHeight.toInt()
                srcRect.set(sxInt, syInt, sxInt + swValue, syInt + shValue)

                // The fallback is the whole bitmap size, not the crop size, so a cropped source
                // without dWidth is stretched to the full bitmap width.
                val dwValue = if (dWidth <= 0f) bitmap.width.toFloat() else dWidth
                val dhValue = if (dHeight <= 0f) bitmap.height.toFloat() else dHeight
                dstRectF.set(dx, dy, dx + dwValue, dy + dhValue)
                FLog.d(TAG, "ImageDrawStep.execute srcRect=$srcRect dstRectF=$dstRectF")

                // result and both rectangles are set before posting, so they are ready when the
                // callback runs.
                MainThreadHandler.getHandler().post {
                    function(bitmap)
                }
            }

            override fun onLoadFailure() {

            }
        })
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        val bitmap = result
        if (bitmap != null && !bitmap.isRecycled) {
            onDrawImage(canvas, bitmap, srcRect, dstRectF, paint)
        }
    }

    /**
     * Clears result even when the bitmap was already recycled elsewhere.
     */
    override fun onRecycle() {
        val bitmap = result
        if (bitmap != null) {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            result = null
        }
    }

    abstract fun onDrawImage(
        canvas: Canvas,
        bitmap: Bitmap,
        srcRect: Rect,
        dstRectF: RectF,
        paint: MyPaint
    )

}
