/*
 * Hosts a 2D canvas inside an embedded web widget, reading the canvas id and the logical width and
 * height from the JSON string passed under "data". Drawing goes through the androidCanvas getter,
 * which locks the widget's surface once, clears it and scales it by densityX and densityY. flush
 * posts that canvas and drops it, so the next draw locks the surface again. A surface is held only
 * between onSurfaceCreated and onSurfaceDestroyed, which also add and remove this canvas with the
 * shared manager. Rect changes update the physical size, and the logic size follows until it is
 * set explicitly.
 */
package com.syvonix.lib.applet.canvas.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.draw.CanvasOperations as WebCanvasContext2D
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.toPx as toPhysical
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.CanvasSize as Size
import com.syvonix.lib.applet.utils.SizeF
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

class EmbeddedCanvasWidget(private val page: PageCore, private val params: Map<String, String>, widget: IEmbeddedWidget)
    : IEmbeddedWidgetClient, CanvasHost {

    companion object

    private val paramsJson by lazy {
        JSONObject(params["data"] ?: "")
    }

    private val finCanvasManager by lazy {
        FinCanvasManager.get(page.context.cast())
    }

    override val logicSize: SizeF by lazy {
        // If "position" is absent an empty object is used, so width and height default to 0.
        val position = paramsJson.optJSONObject("position") ?: JSONObject()
        MutableSizeF(
            position.optDouble("width", 0.0).toFloat(),
            position.optDouble("height", 0.0).toFloat()
        )
    }

    override val physicalSize: Size by lazy {
        MutableSize(
            logicSize.width.toPhysical(androidContext),
            logicSize.height.toPhysical(androidContext)
        )
    }

    fun setSize(width: Int, height: Int) {
        // densities are read before the physical size changes
        val scaleX = densityX
        val scaleY = densityY
        (physicalSize as MutableSize).set(width, height)
        // The logic size follows the physical size only while sizeDirty holds; with scales of 2,
        // setSize(400, 300) gives a logic size of 200 by 150.
        if (sizeDirty) {
            (logicSize as MutableSizeF).set(width / scaleX, height / scaleY)
        }
    }

    override val canvasId: String by lazy { paramsJson.optString("canvasId") }

    override val canvasContext: WebCanvasContext2D by lazy { WebCanvasContext2D(this) }

    override val androidCanvas: Canvas
        get() {
            surface?.let {
                // The surface is locked only once per frame, so repeated reads before flush return
                // the same canvas without clearing it again.
                if (cachedCanvas == null) {
                    it.lockCanvas(null)?.let { canvas ->
                        cachedCanvas = canvas
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        canvas.scale(densityX, densityY)
                    }
                }
                return cachedCanvas!!
            } ?: run {
                throw IllegalStateException("call androidCanvas before onSurfaceCreated or after onSurfaceDestroyed")
            }
        }

    /**
     * Without a locked canvas this does nothing; after posting, the next androidCanvas read locks
     * the surface again.
     */
    override fun flush() {
        cachedCanvas?.let {
            surface?.unlockCanvasAndPost(it)
            cachedCanvas = null
        }
    }

    override fun isReady(): Boolean {
        // Readiness needs both a held surface and a valid one, so this is false before creation
        // and after destruction.
        return surface?.isValid == true
    }

    override val androidContext: Context
        get() = page.context

    private var surface: Surface? = null

    private var cachedCanvas: Canvas? = null

    // true until the logic size is set explicitly; until then it follows the physical size
    var sizeDirty = true
        private set

    override val screenType: Int
        get() = 0

    override fun updateLogicSize(width: Float, height: Float) {
        (logicSize as MutableSizeF).set(width, height)
        // From here on, setSize changes only the physical size and leaves the logic size alone.
        sizeDirty = false
    }

    override fun onActive() {
    }

    override fun onDeactive() {
    }

    override fun onDestroy() {
    }

    override fun onRectChanged(rect: Rect?) {
        rect?.let {
            val widthPx = it.width().toPhysical(androidContext)
            val heightPx = it.height().toPhysical(androidContext)
            // Resizing and beforeResize run only when the converted size differs from the current
            // physical size.
            if (widthPx != physicalSize.width() || heightPx != physicalSize.height()) {
                setSize(widthPx, heightPx)
                canvasContext.beforeResize()
            }
        }
    }

    override fun onRequestRedraw() {
    }

    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
        finCanvasManager.addCanvas(this)
        // The ready reply goes to the page on the main thread, under a callback name built from
        // the canvas id, with errMsg "insertCanvas:ok".
        MainThreadHandler.getInstance().post {
            val callbackName = EmbeddedManager.getWidgetReadyCallbackName(canvasId)
            page.sendToPageJSBridge(callbackName, JSONObject().put("errMsg", "insertCanvas:ok").toString())
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        // The canvas is removed from the manager before the surface reference is dropped.
        finCanvasManager.removeCanvas(this)
        this.surface = null
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }

}
