package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The applet's update manager as its JS sees it. While a stored applet runs, the store is asked for
 * a newer version: the service hears whether there is one ("onCheckForUpdate") and, once it is
 * downloaded, whether it is ready ("onUpdateReady", "onUpdateFailed"). The events wait until the
 * service has asked for them (onLaunchCalled). applyUpdate starts the applet again on the new
 * version.
 */
class AppletUpdateManager(private val host: Host) {

    private var launchCalled = false

    private val pending = mutableListOf<Pair<String, String>>()

    fun onLaunchCalled() {
        launchCalled = true
        pending.forEach { send(it.first, it.second) }
        pending.clear()
    }

    /** The applet's info came: with a stored applet running, whether the store has a newer one. */
    fun onAppletInfoResult(hasDownloadedApplet: Boolean, hasUpdate: Boolean) {
        if (hasDownloadedApplet) {
            send("onCheckForUpdate", JSONObject().put("hasUpdate", hasUpdate).toString())
        }
    }

    /** The newer applet's download ended, while a stored one runs. */
    fun onAppletDownloadResult(hasDownloadedApplet: Boolean, success: Boolean) {
        if (hasDownloadedApplet) {
            send(if (success) "onUpdateReady" else "onUpdateFailed", "{}")
        }
    }

    fun applyUpdate() {
        host.restartApplet(null, null, null)
    }

    private fun send(event: String, params: String) {
        if (!launchCalled) {
            pending.add(event to params)
            return
        }
        host.appletHome.sendToServiceJSBridge(event, params)
    }
}
