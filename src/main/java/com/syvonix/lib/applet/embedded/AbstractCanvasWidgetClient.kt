/*
 * A base for embedded widgets that draw by hand on a Surface supplied by the TBS web view. The
 * surface is held from onSurfaceCreated until onSurfaceDestroyed. drawClient locks a canvas, lets
 * the subclass paint it in drawFrame, and posts it. Touches arriving in onTouchEvent are copied
 * with coordinates adjusted for the TBS version. The copies go to handleTouch on the main thread
 * through a lazily created handler, and onDestroy clears any still-pending posts.
 */
package com.syvonix.lib.applet.embedded

import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.modules.ext.getDensity
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.sdk.QbSdk

abstract class AbstractCanvasWidgetClient(
    host: PageCore, params: Map<String, String>, widget: IEmbeddedWidget
) : AbstractEmbeddedWidgetClient(host, params, widget) {

    val activity: FragmentActivity = host.activity

    abstract fun handleTouch(motionEvent: MotionEvent): Boolean

    open fun drawFrame(canvas: Canvas, surface: Surface?) {}

    val density: Float by lazy {
        activity.getDensity()
    }

    /**
     * Read once, on first use, which is normally the first touch.
     */
    val tbsVersion: Int by lazy {
        QbSdk.getTbsVersion(activity)
    }

    // Kept separately so onDestroy can tell whether the handler was ever created.
    private val handlerLazy = lazy {
        Handler(Looper.getMainLooper())
    }

    val mainHandler: Handler by handlerLazy

    val embeddedManager: EmbeddedManager
        get() = host2.embeddedManager

    /**
     * Returns null when there is no surface, the surface is invalid, or locking throws; a non-null
     * canvas should be handed to unlockCanvas.
     */
    fun lockCanvas(): Canvas? {
        return surface?.run {
            if (isValid) {
                try {
                    lockCanvas(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * A null canvas is a no-op; if the surface became invalid after locking, the canvas is not
     * posted.
     */
    fun unlockCanvas(canvas: Canvas?) {
        canvas?.apply {
            surface?.run {
                if (isValid) {
                    try {
                        unlockCanvasAndPost(this@apply)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun scaleEvent(motionEvent: MotionEvent): MotionEvent {
        val x: Float
        val y: Float

        // Below TBS 46600 the coordinates are scaled down by the screen density.
        if (tbsVersion >= 46600) {
            x = motionEvent.x
            y = motionEvent.y
        } else {
            x = motionEvent.x / density
            y = motionEvent.y / density
        }
        // Builds a new single-pointer event carrying only the primary pointer's position.
        return MotionEvent.obtain(
                motionEvent.downTime,
                motionEvent.eventTime,
                motionEvent.action,
                x,
                y,
                motionEvent.pressure,
                motionEvent.size,
                motionEvent.metaState,
                motionEvent.xPrecision,
                motionEvent.yPrecision,
                motionEvent.deviceId,
                motionEvent.edgeFlags)
    }

    override fun onTouchEvent(motionEvent: MotionEvent?): Boolean {
        motionEvent?.let {
            scaleEvent(it).let { event ->
                mainHandler.post {
                    handleTouch(event)
                }
            }
        }
        // Always reports the event as not consumed, whatever handleTouch does.
        return false
    }

    /**
     * Set and cleared by the surface callbacks below; read by lockCanvas, unlockCanvas and
     * drawClient.
     */
    private var surface: Surface? = null

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        this.surface = surface
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        this.surface = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checking isInitialized avoids creating a handler only to clear it.
        if (handlerLazy.isInitialized()) {
            mainHandler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * An explicit surface overrides the stored one; returns true once a canvas was locked and
     * drawFrame ran, even if posting then failed.
     */
    fun drawClient(surface: Surface? = null): Boolean {
        val drawSurface = surface ?: this@AbstractCanvasWidgetClient.surface
        if (drawSurface == null || !drawSurface.isValid) return false
        var canvas: Canvas? = null
        try {
            canvas = drawSurface.lockCanvas(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        canvas?.apply {
            drawFrame(this, drawSurface)
            // Checked again because the surface can be invalidated while drawFrame runs.
            if (drawSurface.isValid)
                try {
                    drawSurface.unlockCanvasAndPost(this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            return true
        }
        return false
    }
}
