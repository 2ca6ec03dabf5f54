/*
 * Frees a bitmap's pixel memory by recycling it when invoked.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap

object PutImageDataRecycle : Function1<Bitmap, Unit> {

    override fun invoke(bitmap: Bitmap) {
        bitmap.recycle()
    }
}
