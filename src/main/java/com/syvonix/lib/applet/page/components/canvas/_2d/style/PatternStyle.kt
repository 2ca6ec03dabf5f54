/*
 * Builds a BitmapShader from an image path and a repeat mode, and sets it on a paint as the fill
 * or the stroke. The first call sets a shader over a blank 1x1 bitmap right away and starts an
 * asynchronous image load. When the load finishes, the real shader is built on the main thread,
 * set on the paint, and the canvas is invalidated. Later calls reuse the cached shader.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import android.webkit.URLUtil

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import com.syvonix.lib.applet.utils.MainThreadHandler


class PatternStyle(
    canvasContext: Canvas2DContext,
    type: String,
    realPath: String,
    val mode: String
) : Style(canvasContext, type) {

    /**
     * Blank 1x1 bitmap that gives the paint a temporary shader while the real image loads.
     */
    private var placeholderBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    // Local paths are resolved against the applet's file storage
    private val realPath =
        if (URLUtil.isNetworkUrl(realPath)) realPath
        else {
            // The cast throws ClassCastException unless the canvas context belongs to a
            // FinAppHomeActivity.
            val context = canvasContext.context as FinAppHomeActivity
            context.appConfig.getLocalFileAbsolutePath(canvasContext.context, realPath)
        }

    private var placeholderShader: BitmapShader? = null
    private var bitmap: Bitmap? = null
    private var bitmapShader: BitmapShader? = null
    private var isRequesting = false

    private fun loadResource(
        placeholderHandler: (Shader) -> Unit,
        callback: (Shader, Boolean) -> Unit
    ) {
        // A cached shader goes straight to the paint with needInvalidate false, because the paint
        // is set inside the current call and needs no redraw.
        if (bitmapShader != null) {
            callback(bitmapShader!!, false)
            return
        }

        // While a load is running, further calls leave the paint alone, and only the first
        // caller's callback gets the loaded shader. Later draws pick the shader up from the cache
        // above.
        if (isRequesting) {
            return
        }

        // Maps the mode to tile modes on x and y; for example, repeat-x repeats horizontally and
        // clamps vertically. Any other mode throws IllegalStateException through error.
        val createBitmapShader: (Bitmap) -> BitmapShader? = { bitmap ->
            when (mode) {
                "repeat" -> BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                "repeat-x" -> BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP)
                "repeat-y" -> BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT)
                "no-repeat" -> BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                else -> {
                    error("Unknown mode when create PatternStyle")
                    null
                }
            }
        }

        isRequesting = true
        placeholderBitmap?.also {
            placeholderShader = createBitmapShader(it)
            placeholderHandler(placeholderShader!!)
        }

        ImageLoader.get(canvasContext.context).load(realPath, object : BitmapCallback {

            // Failure only clears the flag, so the next style call starts a new load.
            override fun onLoadFailure() {
                isRequesting = false
            }

            override fun onLoadSuccess(bmp: Bitmap) {
                isRequesting = false
                val scaledBmp = Bitmap.createScaledBitmap(bmp, bmp.width, bmp.height, false)
                this@PatternStyle.bitmap = scaledBmp
                // The shader and the callback are applied on the main thread, and the temporary
                // shader is dropped afterwards.
                MainThreadHandler.post {
                    isRequesting = false
                    bitmapShader = createBitmapShader(scaledBmp)
                    callback(bitmapShader!!, true)
                    placeholderShader = null
                }
            }
        })
    }

    /**
     * bitmapShader is kept, so later calls still get the cached shader. With no placeholderBitmap,
     * a new load starts without setting a temporary shader.
     */
    override fun recycle() {
        placeholderShader = null
        placeholderBitmap?.recycle()
        placeholderBitmap = null
        bitmap = null
    }

    override fun setFillStyle(context: Context, paint: MyPaint) {
        loadResource({
            paint.setFillStyle(it)
        }, { shader, needInvalidate ->
            paint.setFillStyle(shader)
            if (needInvalidate) {
                canvasContext.invalidate()
            }
        })
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        loadResource({
            paint.setStrokeStyle(it)
        }, { shader, needInvalidate ->
            paint.setStrokeStyle(shader)
            if (needInvalidate) {
                canvasContext.invalidate()
            }
        })
    }

    companion object {
        private const val TAG = "PatternStyle"
    }
}
