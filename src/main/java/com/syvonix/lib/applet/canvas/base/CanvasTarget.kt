package com.syvonix.lib.applet.canvas.base

import android.graphics.Bitmap

/**
 * A canvas host that draws into a bitmap of its own.
 */
interface CanvasTarget : CanvasHost {
    val bitmap: Bitmap
}
