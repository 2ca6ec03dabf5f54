/*
 * Base class for a native view embedded in an applet page. A subclass builds the view in
 * createXComponent. The module assigns xComponentView, xParams and host, and because they are
 * lateinit, each must be set before any member that reads it runs. The default teardown detaches
 * the view from its parent. Outgoing events go through the host's service JS bridge. Size changes
 * are applied by comparing the stored style with a new one.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

@Keep
abstract class AppletXComponentHandler {

    companion object {
        private const val TAG = "AppletXComponentHandler"
    }

    /**
     * Reading this before the module assigns it throws UninitializedPropertyAccessException, and
     * the same holds for xParams and host.
     */
    lateinit var xComponentView: View
        internal set
    lateinit var xParams: XComponentParams
        internal set
    /**
     * Used to reach the JS bridge here, and the activity when the registry removes this handler.
     */
    internal lateinit var host: Host

    abstract fun createXComponent(params: XComponentParams, activity: Activity): View

    open fun destroyXComponent(
        params: XComponentParams,
        activity: Activity,
        xComponent: View
    ) {
        // The as? cast yields null for a view with no ViewGroup parent, so an unattached view is
        // left untouched.
        val parent = xComponent.parent as? ViewGroup
        parent?.removeView(xComponent)
    }

    open fun updateXComponent(
        params: XComponentParams,
        activity: Activity,
        xComponent: View
    ) {
        FLog.d(TAG, "updateXComponent: xParams = $params")
    }

    fun sendEventToXComponent(eventName: String, params: JSONObject, id: String) {
        FLog.d(TAG, "sendEventToXComponent: eventName = $eventName, params = $params, id = $id")
        // For example, eventName "tap" and id "x1" become
        // {"eventName":"tap","params":{...},"id":"x1"}, which is sent as one string.
        val eventJson = JSONObject().apply {
            put("eventName", eventName)
            put("params", params)
            put("id", id)
        }
        host.sendToServiceJSBridge("onXComponentEvent", eventJson.toString())
    }

    open fun receiveXComponentEvent(
        eventName: String,
        data: JSONObject,
        id: String,
        sendMsg: (String) -> Unit
    ) {
        FLog.d(TAG, "receiveXComponentEvent: eventName = $eventName, data = $data, id = $id")
    }

    /**
     * xcomponent样式更新
     */
    internal fun updateXComponentViewLayout(newXParams: XComponentParams) {
        val layoutParams = xComponentView.layoutParams
        // Only dimensions that differ from the stored xParams are rewritten, and xParams itself is
        // not changed here. Example: width 100 to 120 dp with the same height sets only the width,
        // to dpToPx(120).
        var shouldUpdate = false
        val xParamsStyle = xParams.style
        val newXParamsStyle = newXParams.style
        if (xParamsStyle.width != newXParamsStyle.width) {
            layoutParams.width = xComponentView.dpToPx(newXParamsStyle.width)
            shouldUpdate = true
        }
        if (xParamsStyle.height != newXParamsStyle.height) {
            layoutParams.height = xComponentView.dpToPx(newXParamsStyle.height)
            shouldUpdate = true
        }
        if (shouldUpdate) {
            FLog.d(TAG, "updateXComponentViewLayout: newXParams = $newXParams")
            // Reassigning layoutParams is what makes the view request a new layout, so mutating
            // the object alone is not enough.
            xComponentView.layoutParams = layoutParams
        }
    }
}
