/*
 * Starts a remote-debug applet from a QR code, but only while the host activity is resumed.
 * startRemoteDebugMiniProgram rejects an empty code. If the activity is resumed it navigates at
 * once; otherwise it parks the code in pendingQrCode. onResume takes the parked code and posts the
 * navigation to the main thread 500 ms later, and onDestroy discards it.
 */
package com.syvonix.lib.applet.api.debug2

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.applet.AppletNavigateModuleHandler
import com.syvonix.lib.applet.interfaces.ICallback
import androidx.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt.getLifecycleRegistry
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject

class RemoteDebugApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Built lazily, on the first navigation.
     */
    private val appletNavigateModuleHandler by lazy { AppletNavigateModuleHandler(host) }

    /**
     * Holds at most one code: a second request made before resume replaces the first.
     */
    private var pendingQrCode: String? = null

    override fun apis(): Array<String> {
        return arrayOf("startRemoteDebugMiniProgram")
    }

    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        when (api) {
            "startRemoteDebugMiniProgram" -> startRemoteDebugMiniProgram(api, param, callback)
        }
    }

    private fun startRemoteDebugMiniProgram(api: String, param: JSONObject, callback: ICallback) {
        val qrCode = param.optString("qrCode")
        if (qrCode.isEmpty()) {
            callback.onFail(apiFail(api))
            return
        }
        // Defer until the host is resumed; onResume picks it up
        if (!getLifecycleRegistry(host.activity).currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            pendingQrCode = qrCode
            return
        }
        appletNavigateModuleHandler.navigateToAppletFromQrCode(qrCode, null)
    }

    override fun onDestroy() {
        pendingQrCode = null
    }

    override fun onResume() {
        // Cleared before the post, so a later resume cannot launch the same code twice.
        val qrCode = pendingQrCode ?: return
        pendingQrCode = null
        MainThreadHandler.getHandler().postDelayed({
            appletNavigateModuleHandler.navigateToAppletFromQrCode(qrCode, null)
        }, 500)
    }

}
