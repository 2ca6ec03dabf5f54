package com.syvonix.lib.applet.main.host

import android.webkit.ValueCallback
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.appletinfo.FinAppDownloader
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.PageContainer
import com.syvonix.lib.applet.main.event2.FinAppletApiEvent
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog

/**
 * One running applet: the activity it shows in, what it is (FinAppInfo) and the SDK's settings,
 * its page stack, the queue its route events pass through, and the way to its JS service layer.
 * AppHost (the applet's own activity) and ComponentHost (an applet shown as a view) extend it.
 */
abstract class Host(
    val activity: FragmentActivity,
    info: FinAppInfo,
    private val preload: Boolean,
    private val keepAlive: Boolean,
    private val pages: List<String>,
    private val options: List<String>,
    private val tabPaths: List<String>?,
    private val error: Error?
) {
    var finAppInfo: FinAppInfo = info

    val appId: String
        get() = finAppInfo.appId.orEmpty()

    val finAppConfig: FinAppConfig
        get() = FinAppEnv.finAppConfig

    private val eventQueue by lazy(HostEventBridgeFactory)

    /** The applet's runtime context: launch timings, packages, web views, domain certificates. */
    val finContext: FinContext by lazy { FinContext(this) }

    /** Downloads the applet's (sub)packages from its store; made on first use. */
    val packageDownloader: FinAppDownloader by lazy {
        FinAppDownloader(activity.application, finAppConfig, finAppInfo.finStoreConfig!!)
    }

    /** The running applet's settings. */
    val appConfig: AppConfig by lazy {
        AppConfig(appId, finAppInfo.finStoreConfig?.storeName.orEmpty(), finAppInfo.frameworkVersion.orEmpty())
    }

    fun isPreload() = preload

    fun isKeepAlive() = keepAlive

    fun pages() = pages

    fun options() = options

    fun tabPaths() = tabPaths

    fun error() = error

    /** The applet's store settings, Gson-serialised; empty when the applet names no store. */
    fun getFinstoreConfig(): String = finAppInfo.finStoreConfig?.let { getGSon().toJson(it) }.orEmpty()

    /** Route events (appLaunch, navigateTo, ...) run one at a time through the host's queue. */
    fun enqueueEvent(event: FinAppletApiEvent, onBusy: (Boolean) -> Unit) {
        eventQueue.runWithPage(event, onBusy)
    }

    abstract fun getPageContainer(): PageContainer?

    /** Sends an event to the applet's JS service layer (for a page: its web view id). */
    abstract fun sendToServiceJSBridge(
        event: String,
        params: String?,
        viewId: Int = 0,
        callback: ValueCallback<String>? = null
    )

    /** Starts the applet again on the given page. */
    abstract fun restartApplet(sessionId: String?, path: String?, query: String?)

    /** Records one of the applet's run events; the event recorder comes with the reporting part, so it is logged. */
    open fun recordEvent(event: String, desc: String, immediately: Boolean = false, extraInfo: Map<String, Any?>? = null) {
        FLog.i("HostEvent", "[$appId] $event $desc immediately=$immediately $extraInfo")
    }

    /** Told when the applet's run state (open time, background tasks) changes. */
    open fun onStateChanged() {}

    open fun onCreate() {}

    open fun onResume() {}

    open fun onDestroy() {}

    /** A view that holds a host's content and tells which host it belongs to. */
    interface HostContainer {
        fun getHost(): Host
    }

    /** Told of the host's state changes. */
    interface HostListener

    /** One pending call on the host, queued until the host can take it. */
    interface HostCallbackEntry
}
