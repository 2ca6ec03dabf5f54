package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap

/**
 * An image a canvas can draw from.
 */
interface BitmapSource {
    val bitmap: Bitmap?

    fun getWidth(): Int = bitmap?.width ?: 0
    fun getHeight(): Int = bitmap?.height ?: 0
}
