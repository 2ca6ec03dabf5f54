/*
 * Bridges a JavaScript service runtime and the native host. Messages from the script arrive
 * through reply, emitTo, unsubscribe and callSync, and are routed to the applet home's page
 * broadcast, API dispatcher or launcher state manager; subscribe pushes callback results back into
 * the script. Lifecycle events from the script set the service view's ready flag once, then hand
 * off to the launcher or the game controller. Package loading starts in injectPackageJss, which
 * maps the start page to a package, fetches packages off the main thread, and then on the UI
 * thread calls the subclass's injectPackages and starts the service timeout. The two getPackageJss
 * variants read package configs and return only scripts not yet recorded as loaded, recording them
 * as they go.
 */
package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import android.webkit.ValueCallback
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.state.AppletLauncher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.parseToIntArray
import com.syvonix.lib.applet.modules.ext.toList
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.packagemanager.AppletPackageManager
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import org.json.JSONObject
import java.io.File

/**
 * Subclasses supply injectPackages, which injectPackageJss calls on the UI thread with the fetched
 * package list.
 */
abstract class AbsJSEngine(val appServiceView: AppServiceView) : IJSEngine {

    val host: Host = appServiceView.host

    /**
     * Evaluated once, on the first reply; later changes in availability are not seen.
     */
    private val useStandaloneVConsole by lazy {
        VConsoleManager.isAvailable(host.activity, host)
    }

    /**
     * Re-reads host.appletHome on every access instead of caching it, as do the other delegating
     * getters below.
     */
    private val serviceContext
        get() = host.appletHome

    override fun sendToPageJSBridge(eventName: String?, jsonParams: String?, webViewId: Int?, result: ValueCallback<String>?) {
        super.sendToPageJSBridge(eventName, jsonParams, webViewId, result)
    }

    override fun sendToServiceJSBridge(eventName: String?, jsonParams: String?, webViewId: Int?, result: ValueCallback<String>?) {
        super.sendToServiceJSBridge(eventName, jsonParams, webViewId, result)
    }

    override fun subscribe(callbackId: String?, result: String?) {
        // Both arguments are spliced as raw text into the script, so result must already be a
        // valid JavaScript expression such as JSON; a null value becomes the literal text null.
        executeJavaScript("javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,$result)", null)
    }

    override fun dispatch(eventName: String?, jsonParams: String?, webViewId: String) {
        super.dispatch(eventName, jsonParams, webViewId)
    }

    override fun emit(event: String?, param: String?) {
        super.emit(event, param)
    }

    override fun emitTo(event: String?, param: String, webViewIds: String) {
        // applyUpdate is handled natively and never reaches the dispatcher; every other event goes
        // to the API dispatcher together with its target web view ids.
        if (event == "applyUpdate") {
            serviceContext.applyUpdate()
        } else {
            apiDispatcher.invokeAsync(Event(event, param, webViewIds), this)
        }
    }

    override fun unsubscribe(eventName: String?, jsonParams: String?, webViewIds: String?) {
        // The comma-style webViewIds string is parsed into the int array of target page ids.
        serviceContext.dispatchToPages(eventName, jsonParams, webViewIds.parseToIntArray())
    }

    override fun callSync(api: String?, param: String?): String? {
        return apiDispatcher.invokeSync(Event(api, param))
    }

    override fun reply(eventName: String?, result: String?, batchActions: String?) {
        // The standalone vConsole may consume the event before it is handled here
        if (useStandaloneVConsole && host.getVConsoleManager().handleMessage(eventName, result, batchActions)) {
            return
        }

        // Known lifecycle names are handled natively; any other name is broadcast to pages, with
        // batchActions parsed as the target page ids.
        when (eventName) {
            CUSTOM_EVENT_SERVICE_START -> onEventServiceStart(result)
            CUSTOM_EVENT_SERVICE_READY -> onEventServiceReady(result)
            CUSTOM_EVENT_H5_LOG_MSG -> FLog.d(TAG, result)
            CUSTOM_EVENT_ON_LAUNCH_CALLED -> serviceContext.onLaunchCalled()
            CUSTOM_EVENT_GAME_SERVICE_READY -> onGameServiceReady()
            CUSTOM_EVENT_GAME_CONFIG_UPDATE -> onGameConfigUpdate(result)
            else -> {
                serviceContext.broadcastToPages(
                    eventName,
                    result,
                    batchActions.parseToIntArray()
                )
            }
        }
    }

    private fun onEventServiceStart(params: String?) {
        FLog.d(TAG, "onEventServiceStart params=$params")
        eventManager.onServiceStart(serviceContext, params)
    }

    private fun onEventServiceReady(params: String?) {
        FLog.d(TAG, "onEventServiceReady params=$params")
        // A repeated ready event is ignored, so the launcher's onServiceReady runs at most once
        // per service view.
        if (appServiceView.isServiceReady()) {
            return
        }
        appServiceView.serviceReady = true
        eventManager.onServiceReady(serviceContext, params)

        // The remote debug handler is installed only when this engine is a DebuggableJSEngine and
        // the app type is remoteDebug.
        if (this is DebuggableJSEngine && finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.setMessageHandler(this.getDebugTarget())
        }
    }

    private fun onGameServiceReady() {
        // Shares the serviceReady flag with onEventServiceReady, so whichever ready event arrives
        // first is handled and the other returns here.
        if (appServiceView.isServiceReady()) {
            return
        }
        appServiceView.serviceReady = true
        // The cast requires a FinAppHomeActivity; a null or different activity throws here.
        GameController.getInstance(activity as FinAppHomeActivity).onGameServiceReady()
    }

    private fun onGameConfigUpdate(result: String?) {
        // A null result is skipped and no config update is sent.
        result?.also {
            GameController.getInstance(activity as FinAppHomeActivity).updateGameConfig(it)
        }
    }

    abstract fun injectPackages(packages: List<Package>)

    val apiDispatcher: ApiHost
        get() = host.appletHome.apisManager

    val appConfig: AppConfig
        get() = host.appConfig

    val finAppConfig: FinAppConfig
        get() = host.finAppConfig

    val finAppInfo: FinAppInfo
        get() = host.finAppInfo

    val eventManager: AppletLauncher
        get() = host.appletHome.finAppletStateManager

    val finContext: FinContext
        get() = host.finContext

    val packageManager: AppletPackageManager
        get() = finContext.packageManager

    val webViewManager: WebViewManager
        get() = finContext.webViewManager

    val activity: FragmentActivity?
        get() = appServiceView.host.activity

    fun injectPackageJss() {
        // Games do not load page packages through this path.
        if (finAppInfo.isGame) {
            FLog.d(TAG, "injectPackageJss is game return")
            return
        }

        val appRoot = appConfig.rootPath.removeSuffix("/")
        val startParams = finAppInfo.startParams
        FLog.d(TAG, "injectPackageJss startParams : $startParams")
        // Uses the start page URL without its trailing slash (pages/index/ becomes pages/index); a
        // missing or blank URL falls back to the root path.
        var path = startParams?.pageURL?.takeIf { it.isNotBlank() }?.removeSuffix("/") ?: appRoot

        val packageManager = packageManager
        var pack = packageManager.findPackageByPage(path)
        if (pack == null) {
            // Fall back to the first page of the main package
            pack = packageManager.getAppPackage()
            // If pages is null or every entry is blank, the root path is used; pack may stay null,
            // which later selects the page-not-found message.
            path = pack?.pages?.firstOrNull { !it.isNullOrBlank() } ?: appRoot
        }
        FLog.d(TAG, "injectPackageJss path : $path, pack : $pack")

        // Fetching runs off the main thread; both callbacks hop back to the UI thread before they
        // touch injection or error reporting.
        runAsync {
            packageManager.getPackagesByPath(path, object : FinSimpleCallback<List<Package>>() {
                override fun onSuccess(result: List<Package>) {
                    FLog.d(TAG, "injectPackageJss getPackages result : $result")
                    // Results are dropped if the activity is gone or closing, since injection and
                    // the timeout need a live host.
                    if ((activity == null || activity!!.isFinishing || activity!!.isDestroyed)) {
                        return
                    }
                    activity!!.runOnUiThread {
                        injectPackages(result)
                        // The timeout starts only after the scripts are handed to injectPackages.
                        eventManager.startServiceTimeout()
                    }
                }

                override fun onError(code: Int, msg: String?) {
                    FLog.e(TAG, "getPageFile onError $code, $msg")
                    // If activity is already null the failure is not reported; the check is
                    // repeated inside because the activity can finish between posting and running.
                    activity?.runOnUiThread(Runnable {
                        if ((activity == null || activity!!.isFinishing || activity!!.isDestroyed)) {
                            return@Runnable
                        }
                        notifyGetPackageFailed(path, pack, code, msg)
                    })
                }
            })
        }
    }

    @Suppress("SameParameterValue")
    fun getPackageJss(packages: MutableList<Package>): List<String> {
        val pm = packageManager
        val dir = pm.getAppRootDir()
        val lazyLoading = finAppInfo.packageConfig?.isLazyLoading == true
        return packages.map { pack ->
            try {
                val fileName = AppletPackageManager.getSubPackageConfigName(pack)
                val packageFile = File("$dir/$fileName")
                val ftpkgText = packageFile.readText()
                val ftpkgJson = JSONObject(ftpkgText)
                val key = if (lazyLoading) "lazyCodes" else "links"
                val jss = ftpkgJson.optJSONArray(key)?.let { it.toList<String>() }?.run {
                    map {
                        // The generic service script name is replaced with the package-specific
                        // name, so each package's service script is tracked separately as loaded.
                        if (it == "appservice.app.js") AppletPackageManager.getAppServiceName(pack)
                        else it
                    }.filterNot { pm.isPackageJsLoaded(it) }
                }
                FLog.d(TAG, "getPackageJSs $key : $jss")
                // Marking the scripts as loaded right away means a later package in this call, or
                // a later call, skips them.
                pm.onPackagesJsLoad(jss)
                pack.name?.also { pm.loadedPackageNames.add(it) }

                jss ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        }.flatten()
    }

    @Suppress("SameParameterValue")
    fun getPackageJssForStreamLoad(packages: MutableList<Package>): Map<String, List<String>> {
        val pm = packageManager
        val dir = pm.getAppRootDir()
        val lazyLoading = finAppInfo.packageConfig?.isLazyLoading == true
        val jssMap = HashMap<String, List<String>>()
        packages.forEach { pack ->
            try {
                val fileName = AppletPackageManager.getDefaultSubPackageConfigName()
                val fd = FtpkgFileManager.openFtpkg(ActivityUtils.getPackageFtpkgFile(activity!!, finAppInfo, pack).absolutePath)
                val buffer = FtpkgFileManager.readFile(fd, fileName)
                val ftpkgText = String(buffer, Charsets.UTF_8)
                val ftpkgJson = JSONObject(ftpkgText)
                val key = if (lazyLoading) "lazyCodes" else "links"
                val jss = ftpkgJson.optJSONArray(key)?.let { it.toList<String>() }?.run {
                    // Unlike getPackageJss, the name is kept and tracked under a label prefixed
                    // with the package name; for package sub1, appservice.app.js is tracked as
                    // sub1_appservice.app.js.
                    filter {
                        if (it.contains("appservice.app.js")) {
                            val jsLabel = "${pack.name}_$it"
                            !pm.isPackageJsLoaded(jsLabel)
                        } else {
                            !pm.isPackageJsLoaded(it)
                        }
                    }
                }
                FLog.d(TAG, "getPackageJssForStreamLoad $key : $jss")
                jss?.forEach {
                    if (it.contains("appservice.app.js")) {
                        pm.onPackageJsLoad("${pack.name}_$it")
                    } else {
                        pm.onPackageJsLoad(it)
                    }
                }

                // A package with a null name still has its scripts marked as loaded, but gets no
                // map entry.
                pack.name?.let {
                    jssMap[it] = jss ?: emptyList()
                    pm.loadedPackageNames.add(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // This value is discarded, so a package that fails is simply absent from the
                // returned map.
                emptyList<String>()
            }
        }
        return jssMap
    }

    private fun notifyGetPackageFailed(path: String, pack: Package?, code: Int, msg: String?) {
        FLog.d(TAG, "onGetPackageFailed $path, $pack")
        // A null pack means no package matched the page, so the page-not-found text is the
        // fallback; otherwise the subpackage-download text is used. A supplied msg takes
        // precedence in both cases.
        if (pack == null) {
            val defaultMsg = activity!!.getString(R.string.fin_applet_page_not_found)
            val message = msg.orDefault(defaultMsg)
            eventManager.failWithRetry(Error(code, "", message), false)
        } else {
            val defaultMsg = activity!!.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed)
            val message = msg.orDefault(defaultMsg.orDefault())
            eventManager.failWithRetry(Error(code, "", message), false)
        }
    }

    companion object {
        private const val TAG = "AbsJSEngine"
        private const val CUSTOM_EVENT_SERVICE_START = "custom_event_serviceStart"
        private const val CUSTOM_EVENT_SERVICE_READY = "custom_event_serviceReady"
        private const val CUSTOM_EVENT_H5_LOG_MSG = "custom_event_H5_LOG_MSG"
        private const val CUSTOM_EVENT_ON_LAUNCH_CALLED = "custom_event_onLaunchCalled"
        private const val CUSTOM_EVENT_GAME_SERVICE_READY = "custom_event_gameServiceReady"
        private const val CUSTOM_EVENT_GAME_CONFIG_UPDATE = "custom_event_gameConfigUpdate"
    }
}
