package com.syvonix.lib.applet.main.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.page.components.keyboard.IDKeyboard
import android.webkit.ValueCallback
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.appletinfo.FinAppDownloader
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.menu.DefaultMenuController
import com.syvonix.lib.applet.menu.MenuController
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.PageContainer
import com.syvonix.lib.applet.main.event2.FinAppletApiEvent
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.ApiRegistry
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.loader.AppletHome
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.report.model.PageEventInfo
import com.syvonix.lib.applet.page.PageStack
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.utils.NetworkReceiver
import com.syvonix.lib.applet.service.AppServiceView
import org.json.JSONObject
import com.syvonix.lib.applet.main.loader.FinAppletLoader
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

    /** The host app's native-view classes, by the type a page's showNativeView names. */
    fun nativeViewClassNames(): Map<String, String>? = finAppConfig.nativeViewClassNames

    private val eventQueue by lazy(HostEventBridgeFactory)

    /** The applet's runtime context: launch timings, packages, web views, domain certificates. */
    val finContext: FinContext by lazy { FinContext(this) }

    /** Downloads the applet's (sub)packages from its store; made on first use. */
    val packageDownloader: FinAppDownloader by lazy {
        FinAppDownloader(activity.application, finAppConfig, finAppInfo.finStoreConfig!!)
    }

    /** The applet's store settings. */
    val finStoreConfig: FinStoreConfig
        get() = finAppInfo.finStoreConfig!!

    /**
     * The applet's loader: its info, framework and packages, the service layer, the launch states;
     * made on first use.
     */
    val appletHome: AppletHome by lazy { FinAppletLoader(this) }

    /** The loading page shown over the pages until the applet's first page is up. */
    var loadingPage: IFinAppletLoadingPage? = null

    /** The configuration's ui mode (night or not) when the applet's screen was set up. */
    var uiMode = 0

    /** Set while the applet shows a failure, so a refresh keeps the failure's chrome. */
    var hasError = false
        private set

    /** A relaunch (reLaunch route or new intent) rather than the first launch. */
    private var relaunch = false

    private var hotStart = false

    private var launchFailed = false

    /**
     * The running applet's settings. Its framework version is the applet's as it stands (the store
     * names it once the applet's info has come); with none (an offline web applet) its files are
     * under "0.0.0", as the package manager unzips them.
     */
    val appConfig: AppConfig by lazy {
        object : AppConfig(appId, finAppInfo.finStoreConfig?.storeName.orEmpty(), "0.0.0") {
            override val frameworkVersion: String
                get() = finAppInfo.frameworkVersion.takeUnless { it.isNullOrEmpty() } ?: "0.0.0"
        }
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

    private val networkReceiver by lazy(HostActivityUtilsFactory(activity))

    /** Hears connectivity changes for the applet while its screen lives. */
    fun networkReceiver(): NetworkReceiver = networkReceiver

    /** True for an applet shown as a view (ComponentHost). */
    open fun isComponent(): Boolean = false

    /** The view holding the applet's pages, its loading page and capsule. */
    open fun rootView(): ViewGroup = activity.findViewById(com.syvonix.lib.applet.R.id.fin_applet_root)

    /** The screen's ID-card and number keyboard, at the bottom of the root view; hidden until an input of its type takes the focus. */
    private val idKeyboard by lazy {
        IDKeyboard(activity).also {
            it.visibility = View.GONE
            rootView().addView(it, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
        }
    }

    fun getIDKeyboard(): IDKeyboard = idKeyboard

    /** Runs [block] on the page whose web view has [viewId], when the page stack holds it. */
    fun withPageCore(viewId: Int, block: (PageCore) -> Unit) {
        (getPageContainer() as? PageStack)?.getPageView(viewId)?.let(block)
    }

    /** The screen's more menu, which a host app's capsule handler may open. */
    val menuController: MenuController by lazy { DefaultMenuController(this) }

    /** The view the applet's pages are added to. */
    open fun containerView(): ViewGroup = activity.findViewById(com.syvonix.lib.applet.R.id.fin_applet_container)

    /** Lays the applet's chrome out again (title, capsule, failure state). */
    open fun refresh() {
        rootView().requestLayout()
    }

    fun updateErrorState(hasError: Boolean) {
        this.hasError = hasError
    }

    fun isRelaunch() = relaunch

    fun setRelaunch(relaunch: Boolean) {
        this.relaunch = relaunch
    }

    fun isHotStart() = hotStart

    fun setHotStart(hotStart: Boolean) {
        this.hotStart = hotStart
    }

    fun isLaunchFailed() = launchFailed

    fun markLaunchFailed(failed: Boolean) {
        launchFailed = failed
    }

    /** The page path a route's url names (the page stack's), or the url itself. */
    fun resolvePagePath(url: String?): String = getPageContainer()?.resolvePath(url) ?: url.orEmpty()

    /** Told when a page's DOM is ready, 200 ms later: the route event waiting for that page lets the queue go on. */
    open fun onPageReady(path: String) = eventQueue.signal(path)

    /** Told when a page fails to load: the route event waiting for it lets the queue go on too. */
    open fun onPageLoadFailed(path: String?) = eventQueue.signal(path.orEmpty())

    /**
     * Told when a new launch of the same applet reuses this host: the new launch's info replaces the
     * old, and the launch goes on as a hot launch (a forced update that finds a newer applet or
     * framework restarts the applet instead).
     */
    open fun onReuse(appInfo: FinAppInfo) {
        finAppInfo = appInfo
        relaunch = true
        appletHome.finAppletStateManager.showHotLaunch { restartApplet(null, null, null) }
    }

    /** The loader is about to make the API handlers and the service layer. */
    open fun onPreLoad() {}

    /** The applet's package is being unpacked. */
    open fun onPostSync() {}

    /** The loader has made the service layer and attached the applet. */
    open fun onLoaded() {}

    /**
     * Sends a route event (appLaunch, reLaunch, ...) with its params (`{"url": ...}`) through the
     * host's route-event queue to the page stack; the answer goes to the callback, or to the log.
     */
    fun notifyServiceEvent(event: String, params: String, flag: Boolean, callback: ICallback?) {
        HostLaunchTask(this, event, params, flag, callback ?: RouteLogCallback(event)).invoke()
    }

    /** Makes the page stack, with the applet's API handlers and service layer. */
    open fun attachApplet(apiRegistry: ApiRegistry, apisManager: ApiHost, service: AppServiceView) {}

    private val vConsole by lazy { VConsoleManager(this) }

    /** The applet's console (vConsole), made on first use. */
    fun getVConsoleManager(): VConsoleManager = vConsole

    /** The orientation the applet's screen shows (Configuration.ORIENTATION_*). */
    open fun orientation(): Int = activity.resources.configuration.orientation

    /** The page on top of the applet's page stack; null before the applet's first page. */
    val currentPage: PageView?
        get() = (getPageContainer() as? PageStack)?.getCurrentPageView()

    /** The current page's path and web view id, for the run's events. */
    open fun getPageEventInfo(): PageEventInfo {
        val page = (getPageContainer() as? PageStack)?.getCurrentPage()
            ?: return PageEventInfo(finContext.startParams?.pageURL ?: appConfig.rootPath.orEmpty(), "")
        return PageEventInfo(page.path, page.getViewId().toString())
    }

    /** Back press: the applet leaves the screen. */
    open fun onBackPressed(exitAnim: Boolean) {
        activity.finish()
    }

    /** Brings the applet's task to the front. */
    open fun moveTaskToFront() {}

    /**
     * The main process is told that the applet left the screen. Applets run in this process here,
     * where the SDK's manager follows the applet's screen itself.
     */
    open fun notifyClosed() {}

    /** A picture of the applet's root view. */
    open fun capturePicture(overKeyboard: Boolean, callback: (bitmap: Bitmap?) -> Unit) {
        val root = rootView()
        if (root.width == 0 || root.height == 0) {
            callback(null)
            return
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        callback(bitmap)
    }

    /** Finishes the applet's screen. */
    /** Runs [block] with the host app's open-type handler (set in the main process), when it gave one. */
    fun callApi(method: String, block: (com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler) -> Unit) {
        com.syvonix.lib.applet.client.FinAppClient.appletOpenTypeHandler?.let(block)
            ?: FLog.w("Host", "no open-type handler for $method")
    }

    /** Whether navigateBack can leave the top page (a page lies under it). */
    fun canNavigateBack(): Boolean = ((getPageContainer() as? PageStack)?.getPages()?.size ?: 0) > 1

    /** Runs [block] on the page whose web view has this id, if the host shows it. */
    fun withPageView(webViewId: Int, block: (PageView) -> Unit) {
        (getPageContainer() as? PageStack)?.getPageViewById(webViewId)?.let(block)
    }

    /**
     * Runs [block] with the main process's side of the applet calls, named [name]; applets run in
     * the main process here, so it is reached directly.
     */
    fun invokeAidlServerApi(name: String, block: (com.syvonix.lib.applet.ipc.ApiMessage) -> Unit) {
        FLog.d("Host", "main process call $name")
        block(com.syvonix.lib.applet.ipc.ApiMessage(activity.applicationContext))
    }

    /** Runs the host app's API [name] of the main process with [data] (its JSON params); the answer to [callback]. */
    fun callInMainProcess(name: String, data: String, callback: com.syvonix.lib.applet.ipc.IpcCallback) {
        invokeAidlServerApi(name, HostIpcDispatcher(name, data, callback))
    }

    open fun finishApplet() {
        activity.finish()
    }

    /** Sends an event to the applet's JS service layer (for a page: its web view id). */
    abstract fun sendToServiceJSBridge(
        event: String,
        params: String?,
        viewId: Int = 0,
        callback: ValueCallback<String>? = null
    )

    /** Starts the applet again on the given page. */
    abstract fun restartApplet(sessionId: String?, path: String?, query: String?)

    /** The applet of a launch's FinAppInfo JSON, to start on the given page when one is given. */
    protected fun resumeInfo(json: String?, pagePath: String?, query: String?): FinAppInfo? {
        val info = json?.let { getGSon().fromJson(it, FinAppInfo::class.java) } ?: return null
        if (pagePath != null) {
            info.startParams = FinAppInfo.StartParams(pagePath, query)
        }
        return info
    }

    /** Records one of the applet's run events; the event recorder comes with the reporting part, so it is logged. */
    open fun recordEvent(event: String, desc: String, immediately: Boolean = false, extraInfo: Map<String, Any?>? = null) {
        FLog.i("HostEvent", "[$appId] $event $desc immediately=$immediately $extraInfo")
    }

    /** Told when the applet's run state (open time, background tasks) changes. */
    open fun onStateChanged() {}

    /** The loader follows the screen's lifecycle (start, resume, pause, stop) while the host lives. */
    private val loaderLifecycle = object : LifecycleObserverAdapter() {
        override fun onStart() = appletHome.onStart()
        override fun onResume() = appletHome.onResume()
        override fun onPause() = appletHome.onPause()
        override fun onStop() = appletHome.onStop()
    }

    open fun onCreate() {
        activity.lifecycle.addObserver(loaderLifecycle)
    }

    open fun onResume() {}

    open fun onDestroy() {
        activity.lifecycle.removeObserver(loaderLifecycle)
        appletHome.onDestroy()
    }

    /** Logs the answer of a route event that no caller waits for. */
    internal class RouteLogCallback(private val event: String) : ICallback {
        override fun onSuccess(result: JSONObject?) = FLog.d("Host", "$event ok $result")
        override fun onFail() = FLog.w("Host", "$event failed")
        override fun onFail(result: JSONObject?) = FLog.w("Host", "$event failed $result")
        override fun onCancel() = FLog.w("Host", "$event cancelled")
        override fun onCancel(result: JSONObject?) = FLog.w("Host", "$event cancelled $result")
        override fun getEvent(): Event? = null
        override fun startActivity(intent: Intent?) {}
        override fun startActivityForResult(intent: Intent?, requestCode: Int) {}
    }

    /** A view that holds a host's content and tells which host it belongs to. */
    interface HostContainer {
        fun getHost(): Host
    }

    /** Told of the host's state changes. */
    interface HostListener

    /** A layout change of the host's screen: the page stack is told ([shouldNotify]), its answer to [callback]. */
    class HostLayoutListener(val host: Host, val shouldNotify: Boolean, val callback: ValueCallback<String>?)

    /** The screen's layout changed (turned, resized): the current page lays out again, then the page stack is told. */
    fun onLayoutChanged(notify: Boolean, callback: ValueCallback<String>?) {
        val page = currentPage ?: return
        rootView().post(HostLayoutRunnable(page, HostLayoutListener(this, notify, callback)))
    }

    /** A part of the host's screen that lives as long as the host: the host keeps it. */
    interface LifecycleListener

    private val listeners = mutableListOf<LifecycleListener>()

    fun addListener(listener: LifecycleListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    /** One pending call on the host, queued until the host can take it. */
    interface HostCallbackEntry
}
