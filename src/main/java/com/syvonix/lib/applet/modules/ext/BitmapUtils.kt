package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView

/** Bitmaps of views (written from its callers: a page's screenshot). */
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
}
