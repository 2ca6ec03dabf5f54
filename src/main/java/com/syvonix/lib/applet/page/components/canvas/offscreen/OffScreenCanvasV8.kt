/*
 * Provides a V8-facing offscreen canvas that owns a bitmap, sized at first to the activity's
 * screen, plus a Canvas drawing into it. Drawing happens directly in the bitmap through
 * OffScreenCanvasContextV8, so renderer() has nothing to do. Each read of canvasContext builds a
 * fresh context, so fill colours, baseline and V8 runtime are not carried from one request to the
 * next.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import org.json.JSONObject

class OffScreenCanvasV8(override val canvasId: String,
                        private val activity: Activity
) : ICanvas {
    companion object {
        private const val TAG = "OffScreenCanvasV8"

        private fun parseToInt(whereStr: Any): Int {
            return when (whereStr) {
                is String -> {
                    // Takes the first run of digits, so "300px" gives 300, "-5" gives 5 and "abc"
                    // gives 0. A run too long for Int throws NumberFormatException.
                    Regex("""\d+""").find(whereStr)?.value?.toInt() ?: 0
                }
                is Number -> {
                    // Fractions are truncated, so 12.9 becomes 12.
                    whereStr.toInt()
                }
                else -> {
                    throw IllegalArgumentException("can not parseNumber, unsupported type ${whereStr.javaClass.name}")
                }
            }
        }
    }

    /**
     * This is a var because resize swaps in a new bitmap.
     */
    private var drawingBitmap = Bitmap.createBitmap(
            activity.resources.displayMetrics.widthPixels,
            activity.resources.displayMetrics.heightPixels,
            Bitmap.Config.ARGB_8888
    )
    internal val canvas = Canvas(drawingBitmap)

    private fun resize(width: Int, height: Int) {
        // Matching sizes return early, keeping the current bitmap and its pixels.
        if (width == canvas.width && height == canvas.height) {
            return
        }
        // The new bitmap starts blank; earlier drawing is not copied.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The canvas is moved to the new bitmap before the old one is recycled, so it never
        // targets a recycled bitmap.
        canvas.setBitmap(bitmap)
        drawingBitmap.recycle()
        drawingBitmap = bitmap
    }

    private fun setHeight(height: Int) {
        // Zero or negative heights are ignored, and the other dimension is kept.
        if (height <= 0) {
            return
        }
        resize(canvas.width, height)
    }

    private fun setWidth(width: Int) {
        if (width <= 0) {
            return
        }
        resize(width, canvas.height)
    }

    override val canvasContext: ICanvasContext
        get() = OffScreenCanvasContextV8(this)

    override fun getContext(): Context = activity

    override fun renderer() {
    }

    override fun getContext(contextType: String, options: JSONObject?): ICanvasContext {
        return canvasContext
    }

    override fun getBitmap(): Bitmap {
        // Returns the live bitmap; after a resize, references to the old one point at a recycled
        // bitmap.
        return drawingBitmap
    }

    override fun getWidthDp(): Float {
        TODO("Not supported yet")
    }

    override fun getHeightDp(): Float {
        TODO("Not supported yet")
    }

    override fun getPixelRatioX(): Float {
        TODO("Not supported yet")
    }

    override fun getPixelRatioY(): Float {
        TODO("Not supported yet")
    }
}
