/*
 * Provides a drawing target backed by an in-memory ARGB_8888 bitmap rather than a visible surface.
 * The bitmap is sized in physical pixels. The Canvas wrapping it is scaled by the density factors
 * once at construction, so callers draw in logical units. flush and updateLogicSize do nothing,
 * and isReady stays true, so pixels stay in the bitmap until recycle frees it.
 */
package com.syvonix.lib.applet.offscreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.canvas.base.CanvasTarget
import com.syvonix.lib.applet.canvas.draw.CanvasOperations
import com.syvonix.lib.applet.canvas.draw.SnapshotCanvas
import com.syvonix.lib.applet.modules.ext.toDip
import com.syvonix.lib.applet.utils.CanvasSize
import com.syvonix.lib.applet.utils.SizeF

class OffscreenCanvas(
    private val context: Context,
    override val canvasId: String,
    override val physicalSize: CanvasSize,
    override val logicSize: SizeF = SizeF(
        physicalSize.width().toDip(context),
        physicalSize.height().toDip(context)
    )
) : CanvasTarget {

    /**
     * Mirrors a host's context and sizes under the id suffixed with "-offscreen", so host "c1"
     * yields "c1-offscreen".
     */
    constructor(host: CanvasHost) : this(
        host.androidContext,
        host.canvasId + "-offscreen",
        host.physicalSize,
        host.logicSize
    )

    /**
     * toInt drops any fractional part of the physical size, so a width of 100.7 gives a 100-pixel
     * bitmap.
     */
    override val bitmap: Bitmap =
        Bitmap.createBitmap(physicalSize.width().toInt(), physicalSize.height().toInt(), Bitmap.Config.ARGB_8888)
    private val canvas: Canvas = Canvas(bitmap)

    override val canvasContext: CanvasOperations = SnapshotCanvas(this)

    override val androidCanvas: Canvas
        get() = canvas
    override val androidContext: Context
        get() = context

    override val screenType: Int
        get() = 1

    private val ready = true

    override fun isReady(): Boolean = ready

    override fun flush() {
    }

    override fun updateLogicSize(width: Float, height: Float) {
    }

    fun recycle() {
        bitmap.recycle()
    }

    /**
     * This block follows the bitmap and canvas declarations, so it runs after both exist.
     */
    init {
        canvas.apply {

            // The scale is applied once and nothing here restores it, so it holds for every later
            // draw.
            scale(densityX, densityY)
        }
    }
}
