package com.syvonix.lib.applet.media.video.danmaku.controller

import android.graphics.Canvas
import android.view.Surface

/** The surface danmaku are drawn on: a canvas to draw a frame in, posted when done. */
class SurfaceWrapper(private val surface: Surface?) {

    /** The frame's canvas; null when the surface is gone or busy. */
    fun lockCanvas(): Canvas? =
        surface?.takeIf { it.isValid }?.let { runCatching { it.lockCanvas(null) }.getOrNull() }

    fun unlockCanvasAndPost(canvas: Canvas) {
        runCatching { surface?.unlockCanvasAndPost(canvas) }
    }
}
