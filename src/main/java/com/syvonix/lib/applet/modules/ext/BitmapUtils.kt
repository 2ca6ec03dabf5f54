package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import kotlin.math.sqrt

/** Bitmaps of views (written from its callers: a page's screenshot) and their size limit (cover images). */
object BitmapUtils {

    /**
     * The view as drawn: its visible part, or with [fullScreen] a web view's whole content height;
     * null for no view or one not laid out.
     */
    @JvmStatic
    fun captureBitmap(view: View?, fullScreen: Boolean): Bitmap? {
        view ?: return null
        val height = if (fullScreen && view is WebView) {
            maxOf(view.height, (view.contentHeight * view.resources.displayMetrics.density).toInt())
        } else {
            view.height
        }
        if (view.width <= 0 || height <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(view.width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** The view as drawn, at least 1x1, on white unless [transparent] (the offline web page's capture). */
    @JvmStatic
    fun capture(view: View, transparent: Boolean): Bitmap {
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (!transparent) {
            canvas.drawColor(android.graphics.Color.WHITE)
        }
        view.draw(canvas)
        return bitmap
    }

    /** The bitmap, or a copy scaled down (same proportions) to at most [maxBytes] bytes (a shortcut's icon, a cover's image). */
    fun compress(bitmap: Bitmap, maxBytes: Int): Bitmap {
        if (bitmap.byteCount <= maxBytes) return bitmap
        val scale = kotlin.math.sqrt(maxBytes.toDouble() / bitmap.byteCount)
        return Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true
        )
    }
}
