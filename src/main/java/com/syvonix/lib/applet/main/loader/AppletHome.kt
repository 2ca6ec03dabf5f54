package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.appletinfo.FinAppDownloader
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.state.AppletLauncher
import com.syvonix.lib.applet.service.AppServiceView

/**
 * The applet's loader as the host, the launch states and the service engine reach it
 * (FinAppletLoader is its one implementer). Omitted arguments get their defaults: onFinAppletEvent
 * nulls rootPath and properties, takes the current time and leaves the state alone; invokeFinApplet
 * passes no fallback.
 */
interface AppletHome {

    /** The applet's native API handlers. */
    val apisManager: ApiHost

    /** The launch state machine. */
    val finAppletStateManager: AppletLauncher

    /** The JS service layer. */
    val appService: AppServiceView

    /** Receives the load pipeline's events (get_applet_info_start, ...). */
    val finAppletEventCallback: EventListener

    /** The applet's store of downloaded applets and packages. */
    val finAppDownloader: FinAppDownloader

    var hasPendingEvent: Boolean

    var pendingEventData: String?

    fun onServiceStart()

    fun onServiceReady()

    fun recordPageEvent()

    fun exit()

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int? = null, callback: ValueCallback<String>? = null)

    fun isServiceReady(): Boolean

    fun isCreated(): Boolean

    fun setForeground(visible: Boolean)

    fun isInForeground(): Boolean

    fun setPrivacySettingRequested(requested: Boolean)

    fun isPrivacySettingRequested(): Boolean

    fun dispatchToPages(event: String?, params: String?, viewIds: IntArray?, callback: ValueCallback<String>? = null)

    fun broadcastToPages(event: String?, params: String?, viewIds: IntArray?, callback: ValueCallback<String>? = null)

    /** A page API called from the service layer, answered through [callback]. */
    fun callApi(event: String, params: String, callback: ICallback)

    fun tryReuse(appInfo: FinAppInfo): Boolean

    fun invokeFinApplet(block: (AppletHome) -> Unit, fallback: (() -> Unit)? = null)

    fun onLaunchCalled()

    fun applyUpdate()

    fun onFinAppletEvent(
        event: String,
        rootPath: String? = null,
        timestamp: Long = System.currentTimeMillis(),
        updateState: Boolean = false,
        properties: Map<String, Any?>? = null
    )

    fun onCreate()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?)

    fun onDestroy()

    fun onNewIntent(intent: Intent)

    fun onPause()

    fun onResume()

    fun onStart()

    fun onStop()

    fun onNetworkStatusChange(isConnected: Boolean, networkType: String)

    fun onDownloadAppletSuccess(hasDownloadedApplet: Boolean)

    fun onGetAppletInfoSuccess(hasDownloadedApplet: Boolean, success: Boolean)

    fun onDownloadAppletFailure(hasDownloadedApplet: Boolean, errorCode: Int, errorTitle: String, errorMsg: String)

    fun onGetAppletInfoFailure(hasDownloadedApplet: Boolean, errorCode: Int, errorTitle: String, errorMsg: String)

    fun onAppletReady(applet: FinApplet)

    fun sendServiceReadyDone(serviceParams: String?, connected: Boolean)

    fun setReferrerInfo(refererAppId: String, refererPath: String?)
}
