package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.sdk.api.AppletConfigHandler
import com.syvonix.lib.applet.sdk.api.AppletCustomJSInjectionHandler
import com.syvonix.lib.applet.sdk.api.AppletTraceHandler
import com.syvonix.lib.applet.sdk.api.CapsuleHandler

/**
 * The applet process's side of the SDK: the callbacks the host app gives for applets running in
 * this process (custom loading content, the open notice, scripts injected into the service page).
 * Each is null until the host app sets it.
 */
object FinAppProcessClient {

    /** Shows the host app's own content over an applet while it loads. */
    interface AppletLoadingCallback {
        fun shouldShowCustomContent(finAppInfo: FinAppInfo): Boolean

        fun showCustomContent(finAppInfo: FinAppInfo, activity: Activity, handler: AppletCustomContentHandler)
    }

    /** Told when an applet's first page is up after a cold start. */
    interface AppletOpenCallback {
        fun onAppletOpen(activity: Activity, appId: String?, finAppInfo: FinAppInfo)
    }

    /** Given to the custom content: the applet's screen it shows over. */
    class AppletCustomContentHandler

    var appletLoadingCallback: AppletLoadingCallback? = null

    var appletOpenCallback: AppletOpenCallback? = null

    var appletCustomJSInjectionHandler: AppletCustomJSInjectionHandler? = null

    /** The host app's asking of the user before an applet turns its trace on (setTraceEnable). */
    var appletTraceHandler: AppletTraceHandler? = null

    /** The host app's SDK config: what a <web-view> page's jssdkConfig answers (getJSSDKConfig). */
    var appletConfigHandler: AppletConfigHandler? = null

    /** The host app's handling of the capsule's more and close buttons. */
    var capsuleHandler: CapsuleHandler? = null

    /** The applet screen last resumed in this process, while it is alive. */
    @JvmStatic
    fun getAppletProcessActivity(): Activity? = FinAppEnv.appletActivity

    /** The applet process's manager: applets run in the app's own process here, so the SDK's manager. */
    val appletProcessApiManager: FinAppManager get() = FinAppClient.appletApiManager
}
