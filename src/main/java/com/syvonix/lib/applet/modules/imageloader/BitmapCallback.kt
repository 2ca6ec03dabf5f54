package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/** Result of an image load; called on the loader's thread. */
interface BitmapCallback {
    fun onLoadSuccess(bitmap: Bitmap)

    fun onLoadFailure()
}
