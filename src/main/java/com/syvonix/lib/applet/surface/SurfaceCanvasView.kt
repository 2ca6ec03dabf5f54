/*
 * Hosts 2D drawing on a SurfaceView whose Android canvas is held only for the span of one frame.
 * Reading androidCanvas locks the surface on first use, clears it to white, scales it by density
 * and opens a save layer. flush composites that layer, posts the frame and drops the canvas, so
 * the next read locks again. Surface changes run canvasContext's resize hooks around a size
 * update, and attaching or detaching registers the view with its context's FinCanvasManager.
 */
package com.syvonix.lib.applet.surface

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.canvas.draw.CanvasOperations
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.toDip
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF

@SuppressLint("ViewConstructor")
internal class SurfaceCanvasView(
    context: Context,
    override val canvasId: String
) : SurfaceView(context), CanvasHost {

    /**
     * OffscreenCanvas reports 1, so this 0 tells the two targets apart.
     */
    override val screenType: Int = 0
    private var canvas: Canvas? = null

    /**
     * Captured lazily from the view's current size, then kept current by resize.
     */
    override val physicalSize: MutableSize by lazy {
        MutableSize(width, height)
    }
    override val logicSize: MutableSizeF by lazy {
        MutableSizeF(
            this.measuredWidth.toDip(androidContext),
            this.measuredHeight.toDip(androidContext)
        )
    }
    val type: String = "2d"

    override val canvasContext: CanvasOperations = CanvasOperations(this)

    /**
     * Once updateLogicSize clears this, resize stops recomputing the logic size, and nothing here
     * sets it back.
     */
    private var autoLogicSize = true

    init {
        this.holder.setFormat(PixelFormat.RGBA_8888)
        this.holder.addCallback(object : SurfaceHolder.Callback {

            override fun surfaceCreated(holder: SurfaceHolder) {

            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
                //先锁定画布
                androidCanvas
                canvasContext.setResizing(true)
                canvasContext.beforeResize()
                // Uses the measured view size rather than the callback's width and height.
                resize(measuredWidth, measuredHeight)
                canvasContext.afterResize()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // A canvas still locked is posted while the surface is valid, so the next frame
                // locks the new surface.
                flush()
            }
        })
    }

    fun resize(
        width: Int,
        height: Int
    ) {
        val densityX = this.densityX
        val densityY = this.densityY
        this.physicalSize.set(width, height)
        // Derives logic size from pixels, so 1080 pixels at density 3 gives 360.
        if (isAutoLogicSize) {
            this.logicSize.set(
                width / densityX,
                height / densityY
            )
        }
    }

    override fun flush() {
        canvas?.let {
            // With an invalid surface the canvas stays held, so a later flush can still post it.
            if (!this.holder.surface.isValid) return
            // Count 1 pops the layer opened in androidCanvas and any saves left by drawing,
            // compositing the layer before the post.
            canvas?.restoreToCount(1)
            holder.unlockCanvasAndPost(canvas!!)
            canvas = null
        }
    }

    internal val isAutoLogicSize: Boolean
        get() = autoLogicSize


    override val androidCanvas: Canvas
        get() {
            if (canvas == null) {
                canvas = holder.lockCanvas()
                // The buffer from lockCanvas does not keep the previous frame, so each frame
                // starts from white.
                canvas?.drawColor(Color.WHITE)
                canvas?.scale(densityX, densityY)
                canvas?.saveLayer(
                    0f,
                    0f,
                    canvas?.width?.toFloat() ?: 0f,
                    canvas?.height?.toFloat() ?: 0f,
                    Paint(),
                    Canvas.ALL_SAVE_FLAG
                )
            }
            return canvas!!
        }

    override val androidContext: Context
        get() = context

    override fun isReady(): Boolean = this.holder.surface.isValid

    override fun updateLogicSize(width: Float, height: Float) {
        this.logicSize.set(
            width,
            height
        )
        autoLogicSize = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        finCanvasManager.addCanvas(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        finCanvasManager.removeCanvas(this)
    }

    /**
     * Resolved on first access, which is normally onAttachedToWindow, from the view's context.
     */
    private val finCanvasManager: FinCanvasManager by lazy {
        FinCanvasManager.get(context.cast())
    }

}
