/*
 * Paints an app-supplied native view onto the embedded widget's surface and forwards the widget's
 * touches to that view. At construction the "data" param is parsed into XComponentParams. If that
 * succeeds, AttachRunnable is posted to the UI thread. It creates and registers a handler, places
 * the handler's view in a FrameLayout container inside the page's xComponentContainer, and tells
 * page JS the widget is ready. Frames are drawn by drawClient, which runs once 100 ms after the
 * surface appears and then from the view's draw listener. Surface destruction unregisters the
 * handler and, on the UI thread, removes the listener and the container.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.AbstractCanvasWidgetClient
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class XComponentEmbeddedClient(pageCore: PageCore, params: Map<String, String>, widget: IEmbeddedWidget) :
    AbstractCanvasWidgetClient(pageCore, params, widget) {

    companion object {
        private const val TAG = "XComponentEmbeddedClient"
    }



    /**
     * Stays null when "data" is missing or blank, parsing throws, or fromJson returns null. In
     * those cases nothing is attached and getViewId returns null.
     */
    private var componentParams: XComponentParams? = null
    private val componentManager = pageCore.appletXComponentManager
    /**
     * Parent of the component view; handleTouch and drawFrame use it in place of the view itself.
     */
    private val container by lazy { FrameLayout(pageCore.activity) }
    private var handler: AppletXComponentHandler? = null

    // Toggled on each draw of the component view so that only every other draw redraws the client
    @Volatile
    private var drawn = false

    /**
     * Kept so the exact listener that was added can be removed again in onSurfaceDestroyed.
     */
    private var drawListener: ViewTreeObserver.OnDrawListener? = null

    override fun getViewId(): String? =
        componentParams?.xComponentId

    init {
        initParams()
    }


    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // Draws one frame 100 ms after the surface exists, independent of the draw listener.
        mainHandler.postDelayed({ drawClient() }, 100)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        // Unregisters the same id that AttachRunnable passed to register.
        componentParams?.let {
            it.xComponentId?.run {
                componentManager?.remove(this)
            }
        }
        // Both steps change the view hierarchy, so they run on the UI thread. The isAlive check
        // matters because a ViewTreeObserver that is no longer alive throws when its listeners are
        // removed.
        activity.runOnUiThread {
            drawListener?.let { listener ->
                handler?.xComponentView?.viewTreeObserver?.takeIf { it.isAlive }?.removeOnDrawListener(listener)
            }
            drawListener = null
            host2.xComponentContainer?.removeView(container)
        }
    }

    override fun handleTouch(event: MotionEvent): Boolean {
        // The container routes the event to the component view by position.
        return container.dispatchTouchEvent(event)
    }

    override fun drawFrame(canvas: Canvas, surface: Surface?) {
        // Clears the buffer to transparent first, so pixels from the previous frame do not remain
        // where the view draws nothing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        container.draw(canvas)
    }

    private fun initParams() {
        try {
            val dataString = params["data"]
            FLog.d(TAG, "init data: $dataString")
            if (dataString.isNullOrBlank()) {
                return
            }
            componentParams = XComponentParams.fromJson(
                dataString,
                host2.host.finAppInfo,
                host2.path
            ) ?: return
            activity.runOnUiThread(AttachRunnable())
        } catch (e: Exception) {
            FLog.e(TAG, "init error: ${e.message}")
        }

    }


    private fun notifyViewEvent(viewId: String) {
        // The JS callback name is derived from viewId, and the payload is {"viewId": viewId}.
        val eventName = EmbeddedManager.getWidgetReadyCallbackName(viewId)
        host2.sendToPageJSBridge(eventName, JSONObject().put("viewId", viewId).toString())
    }

    private inner class AttachRunnable : Runnable {
        override fun run() {
            // If the manager is null or createHandler returns null, nothing is attached and the
            // page is never notified.
            handler = componentManager?.createHandler(host2.host.finAppConfig.appletXComponentHandlerClass)
            handler?.apply {
                host = host2.host
                // Not null here, because this runnable is only posted after componentParams was
                // parsed.
                xParams = componentParams!!
                xComponentView = createXComponent(xParams, activity)
                componentManager?.register(xParams.xComponentId, this)

                // A View can have only one parent, and addView below throws if it already has one.
                if (xComponentView.parent != null) {
                    FLog.e(TAG, "xComponent already has a parent, removing it from the old parent")
                    val oldParent = xComponentView.parent
                    (oldParent as? ViewGroup)?.removeView(xComponentView)
                }
                // Each draw of the component view refreshes the surface, gated by drawn. For draws
                // 1 to 4, drawClient runs on draws 1 and 3.
                val addOnDrawListener = object : ViewTreeObserver.OnDrawListener {
                    override fun onDraw() {
                        if (drawn) {
                            drawn = false
                        } else {
                            drawClient()
                            drawn = true
                        }
                    }
                }
                xComponentView.viewTreeObserver?.addOnDrawListener(addOnDrawListener)
                drawListener = addOnDrawListener

                // The view's size comes from the parsed style, with width and height converted to
                // pixels.
                val params = FrameLayout.LayoutParams(
                    xParams.style.width.toPx(activity),
                    xParams.style.height.toPx(activity)
                )
                container.addView(xComponentView, params)
                // Attaching the container to a window lets the component view lay out and draw,
                // and those draws fire the listener above.
                host2.xComponentContainer?.addView(container)
                notifyViewEvent(xParams.xComponentId)
            }
        }

    }


}
