/*
 * Handles two bridge events that turn a page's before-unload alert on or off. invoke reads the
 * page id and message from the params, and setAlertEnabled finds the page through the host and
 * toggles its alert. The callback reports success only when a page with that id was found.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class AlertApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "AlertModule"
    }

    /**
     * Enables or disables the alert shown before the page with [webviewId] unloads.
     * Returns whether a matching page was found.
     */
    private fun setAlertEnabled(webviewId: Int, enabled: Boolean, message: String = ""): Boolean {
        // result becomes true only inside the block. It is therefore true only if withPageView has
        // run the block for a matching page by the time it returns.
        var result = false
        host.withPageView(webviewId) {
            if (enabled) {
                it.enableAlert(message)
            } else {
                it.disableAlert()
            }
            result = true
        }
        return result
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "enableAlertBeforeUnload",
            "disableAlertBeforeUnload"
        )
    }

    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$params")
        // An event that matches neither branch gets no callback.
        when (event) {
            "enableAlertBeforeUnload" -> {
                // optInt gives 0 when "webviewId" is missing or not numeric.
                val webviewId = NumberUtils.ensureInt(params.optInt("webviewId"))
                // optString gives "" for a missing "message", so the alert is then enabled with an
                // empty message.
                val message = params.optString("message") ?: ""
                if (setAlertEnabled(webviewId, true, message)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
            "disableAlertBeforeUnload" -> {
                val webviewId = NumberUtils.ensureInt(params.optInt("webviewId"))
                if (setAlertEnabled(webviewId, false)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

}
