/*
 * Launches a local applet once its files are in place. It registers the caller's callback under
 * the appId in the manager, starts the applet through AppletLauncher with the request's
 * multi-instance and multi-component flags, and then saves the app info as a FinApplet in the
 * manager's applet store.
 */
package com.syvonix.lib.applet.client

import android.content.Context

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletLauncher
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest

internal class LocalLaunchAction(
    private val manager: FinAppManager,
    private val callback: FinCallback<*>,
    private val appId: String,
    private val context: Context,
    private val appInfo: FinAppInfo,
    private val appApiWhiteList: List<String>?,
    private val isSingleTask: Boolean,
    private val isSingleProcess: Boolean,
    private val request: LocalFinAppletRequest
) : Function0<Unit> {
    override fun invoke() {
        launch()
    }

    private fun launch() {
        // Registered before launching; a later launch with the same appId replaces this entry.
        manager.appletCallbacks[appId] = callback
        AppletLauncher.launch(
            context,
            appInfo,
            appApiWhiteList,
            isSingleTask = isSingleTask,
            isSingleProcess = isSingleProcess,
            enableMultiSameApplet = request.enableMultiSameApplet,
            callback = callback,
            enableMultiComponent = request.enableMultiComponent
        )
        val finApplet = appInfo.toFinApplet()
        manager.appletStore.saveApplet(finApplet)
    }
}
