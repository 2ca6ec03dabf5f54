/*
 * Abstract canvas widget client that hosts a text editor view inside an embedded widget.
 * Construction marks the page core view as embedded and, when the params hold a non-blank "data"
 * entry, runs LoadDataTask on the UI thread. That task asks the subclass to build the editor,
 * attaches a drawing callback, announces the widget's viewId over the service JS bridge and
 * triggers a draw. Surface creation records a timestamp, and the callback uses it to choose
 * between drawing with a null canvas, drawing at once, or delaying. Touch events are scaled and
 * forwarded to the editor.
 */
package com.syvonix.lib.applet.cover.page.embedded

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface

import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.input.editor.PageCoreController
import com.syvonix.lib.applet.input.editor.TextEditorEditText
import com.syvonix.lib.applet.embedded.AbstractCanvasWidgetClient
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

import org.json.JSONObject

abstract class EmbeddedWidgetView(
    pageCore: PageCore,
    params: Map<String, String>,
    client: IEmbeddedWidget
) : AbstractCanvasWidgetClient(pageCore, params, client) {
    private var embeddedView: TextEditorEditText? = null
    /**
     * -1 means no surface has been created yet; PendingDrawCallback reads this to decide how to
     * draw.
     */
    private var surfaceCreatedTime: Long = -1L
    /**
     * The editor is built from the "data" param; returning null leaves embeddedView unset, so
     * getViewId returns null and onTouchEvent returns false.
     */
    abstract fun createEmbeddedView(data: String): TextEditorEditText?

    init {
        // Kotlin runs initializers in declaration order, so both fields above already hold their
        // defaults when loadData runs.
        loadData()
    }

    private fun loadData() {
        textEditorManager.pageCoreView.setEmbedded(true)
        params["data"]?.takeIf { it.isNotBlank() }?.let {
            // runOnUiThread runs the task at once when already on the UI thread and posts it
            // otherwise.
            activity.runOnUiThread(LoadDataTask(it))
        }
    }

    private fun draw() {
        embeddedView?.draw(null)
    }

    override fun getViewId(): String? {
        return embeddedView?.inputId?.toString()
    }

    override fun handleTouch(event: MotionEvent): Boolean {
        // Always declines; touches reach the editor through onTouchEvent instead.
        return false
    }

    override fun drawFrame(canvas: Canvas, surface: Surface?) {
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event, or no editor yet, yields false.
        return if (event == null) false else embeddedView?.onEmbeddedTouchEvent(scaleEvent(event)) ?: false
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // Set before draw() so a draw triggered here already goes through the surface canvas path.
        surfaceCreatedTime = System.currentTimeMillis()
        draw()
    }

    private inner class LoadDataTask(private val data: String) : Runnable {
        override fun run() {
            // The callback is attached before the ready message is sent.
            embeddedView = createEmbeddedView(data)?.also {
                it.setCallback(PendingDrawCallback(it))
                it.pageCore.sendToServiceJSBridgeOf(
                    EmbeddedManager.getWidgetReadyCallbackName(it.inputId.toString()),
                    JSONObject()
                        .put("viewId", it.inputId)
                        .toString()
                )
            }
            // Runs even when createEmbeddedView returned null; draw() then does nothing.
            draw()
        }

        private inner class PendingDrawCallback(
            private val editor: TextEditorEditText
        ) : TextEditorEditText.Callback {
            override fun drawWith(function: (Canvas?) -> Unit) {
                // No surface yet, so the function gets a null canvas.
                if (surfaceCreatedTime == -1L) {
                    function.invoke(null)
                } else {
                    // Each draw locks the surface canvas, draws and unlocks it.
                    val action: () -> Unit = {
                        val canvas = lockCanvas()
                        function(canvas)
                        unlockCanvas(canvas)
                    }
                    // Draw no earlier than 500 ms after the surface was created.
                    val delay = 500 - (System.currentTimeMillis() - surfaceCreatedTime)
                    // Example: surface created 200 ms ago gives delay 300, posted to the editor's
                    // handler; 600 ms ago gives -100 and draws now. With no handler, the delayed
                    // action is not posted.
                    if (delay > 0) {
                        editor.handler?.postDelayed(action, delay)
                    } else {
                        action.invoke()
                    }
                }
            }
        }
    }

    /**
     * Read from host2 on every access.
     */
    val textEditorManager: PageCoreController
        get() = host2.textEditorManager

    fun setEmbeddedView(value: TextEditorEditText?) {
        // Replaces the editor directly; no callback is attached and no ready message is sent.
        embeddedView = value
    }
}
