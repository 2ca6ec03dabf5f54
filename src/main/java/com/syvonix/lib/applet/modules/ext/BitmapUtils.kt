package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import kotlin.math.sqrt

object BitmapUtils {
    /** The bitmap, or a copy scaled down (same proportions) to at most [maxBytes] bytes. */
    fun limitSize(bitmap: Bitmap, maxBytes: Int): Bitmap {
        if (bitmap.byteCount <= maxBytes) return bitmap
        val scale = sqrt(maxBytes.toDouble() / bitmap.byteCount)
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
