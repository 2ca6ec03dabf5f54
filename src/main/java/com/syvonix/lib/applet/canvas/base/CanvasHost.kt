package com.syvonix.lib.applet.canvas.base

import android.content.Context
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasOperations
import com.syvonix.lib.applet.utils.CanvasSize
import com.syvonix.lib.applet.utils.SizeF

/**
 * What a canvas engine draws on: an id, its sizes, the android Canvas of the current frame and the
 * context that draws on it.
 */
interface CanvasHost {
    val canvasId: String
    val physicalSize: CanvasSize
    val logicSize: SizeF
    val canvasContext: CanvasOperations
    val androidCanvas: Canvas
    val androidContext: Context
    val screenType: Int

    val densityX: Float
        get() = androidContext.resources.displayMetrics.density
    val densityY: Float
        get() = androidContext.resources.displayMetrics.density

    fun isReady(): Boolean
    fun flush()
    fun updateLogicSize(width: Float, height: Float)
}
