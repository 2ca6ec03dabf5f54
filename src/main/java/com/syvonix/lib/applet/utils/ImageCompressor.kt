package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object ImageCompressor {
    /** Writes the image at [src] to [dst] at [width]x[height] in [format] and [quality]; false when it can't be decoded or written. */
    fun compress(src: String, dst: String, width: Int, height: Int, format: Bitmap.CompressFormat, quality: Int): Boolean = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        val decoded = BitmapFactory.decodeFile(src, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return false
        val scaled = Bitmap.createScaledBitmap(decoded, width, height, true)
        File(dst).apply { parentFile?.mkdirs() }.outputStream().use { scaled.compress(format, quality, it) }
    }.getOrDefault(false)
}
