/*
 * Draws for OffScreenCanvas with everything inherited from Canvas2DContext, except that exporting
 * to a temporary file is refused.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import java.io.File

class OffScreenCanvasContext(canvas: OffScreenCanvas) : Canvas2DContext(canvas) {

    companion object {
        private const val TAG = "OffScreenCanvasContext"
    }

    override fun canvasToTempFilePath(
        file: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        success: (File) -> Unit,
        fail: (Throwable) -> Unit
    ) {
        // No file is written and success is never called; the failure is reported synchronously,
        // whatever region, size, type or quality was requested.
        fail.invoke(UnsupportedOperationException("Offscreen canvas do not support this function."))
    }
}
