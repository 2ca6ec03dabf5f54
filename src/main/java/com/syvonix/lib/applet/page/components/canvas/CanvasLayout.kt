/*
 * Hosts canvas views in a frame layout and inserts, removes and repositions them from JSON
 * parameter strings. Each call parses CanvasParams and gets a view from either the surface-based
 * path or the per-activity CanvasManager. It applies the size and margins from the position and
 * reports success to the page through invokeCallbackHandler with the given callback id. initWith
 * must run first, because pageCore is lateinit.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.surface.SurfaceCanvasView
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.orZero as nonNull
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.widget.AppletFrameLayout

import com.google.gson.Gson as JsonCodec

class CanvasLayout(context: Context) : AppletFrameLayout(context) {


    private lateinit var pageCore: PageCore
    private val gson = JsonCodec()
    /**
     * Set by each insertCanvas. removeCanvas and updateCanvas read it to pick the registry they
     * search, so they follow whatever the most recent insert chose.
     */
    private var isNewCanvasSupportedByFramework = false

    /**
     * Created on first use, and only read when the surface path is active.
     */
    private val finCanvasManager: FinCanvasManager by lazy {
        FinCanvasManager.get(context.cast())
    }

    fun initWith(pageCore: PageCore) {
        this.pageCore = pageCore
    }

    fun insertCanvas(params: String?, callbackId: String?) {
        FLog.d(TAG, "insertCanvas params=$params")
        if (params == null) {
            return
        }
        // Malformed JSON is printed and dropped, so no callback fires for it.
        val canvasParams = try {
            gson.fromJson<CanvasParams>(params, CanvasParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        isNewCanvasSupportedByFramework = canvasParams.isNewCanvasSupported()
        val position = canvasParams.position
        // Legacy views come from CanvasManager, which tags each one with its canvas id so
        // findViewWithTag can locate it later.
        val canvasView = if (isNewCanvasSupportedByFramework) {
            SurfaceCanvasView(context, canvasParams.canvasId!!)
        } else {
            val canvasManager = CanvasManager.obtain(context.cast())
            canvasManager.createCanvas(canvasParams.canvasId!!, canvasParams.type)
        }
        // Missing dimensions become 0 through nonNull. A position with width 100 and no height
        // gives toPx(100) for the width and 0 for the height.
        addView(
            canvasView,
            FrameLayout.LayoutParams(
                position.width?.toPx(context).nonNull(),
                position.height?.toPx(context).nonNull()
            ).apply {
                leftMargin = position.left?.toPx(context).nonNull()
                topMargin = position.top?.toPx(context).nonNull()
            }
        )
        pageCore.invokeCallbackHandler(callbackId, apiOkString("insertCanvas"))
    }

    fun removeCanvas(params: String?, callbackId: String?) {
        if (params == null) {
            return
        }
        val canvasParams = try {
            gson.fromJson<CanvasParams>(params, CanvasParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        val canvasId = canvasParams.canvasId
        // A null or empty id, or no matching view, ends the call silently without invoking the
        // callback.
        if (canvasId.isNullOrEmpty()) {
            return
        }
        val canvasView = if (isNewCanvasSupportedByFramework) {
            finCanvasManager.getCanvas(canvasId) as? View
        } else {
            // The view is looked up before destroyCanvas so it can still be detached.
            // destroyCanvas drops the manager's entry and releases its 2D context even when no
            // view matched the tag.
            val canvas = findViewWithTag<View>(canvasId)
            CanvasManager.obtain(context.cast()).destroyCanvas(canvasId)
            canvas
        } ?: return
        removeView(canvasView)
        pageCore.invokeCallbackHandler(callbackId, apiOkString("removeCanvas"))
    }

    fun updateCanvas(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateCanvas params=$params")
        if (params == null) {
            return
        }
        val canvasParams = try {
            gson.fromJson<CanvasParams>(params, CanvasParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        val canvasId = canvasParams.canvasId
        if (canvasId.isNullOrEmpty()) {
            return
        }
        val canvasView = if (isNewCanvasSupportedByFramework) {
            finCanvasManager.getCanvas(canvasId) as? View
        } else {
            findViewWithTag<View>(canvasId)
        } ?: return

        val position = canvasParams.position
        (canvasView.layoutParams as FrameLayout.LayoutParams).apply {
            width = position.width?.toPx(context).nonNull()
            height = position.height?.toPx(context).nonNull()
            leftMargin = position.left?.toPx(context).nonNull()
            topMargin = position.top?.toPx(context).nonNull()
            canvasView.requestLayout()
            pageCore.invokeCallbackHandler(callbackId, apiOkString("updateCanvas"))
        }
    }

    companion object {
        private const val TAG = "CanvasLayout"
    }
}
