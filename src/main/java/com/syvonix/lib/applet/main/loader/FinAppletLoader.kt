/*
 * Loads one applet inside a host activity and then serves as its runtime hub. onCreate picks an
 * entry route by applet kind, and the applet-info and download callbacks lead to launchApplet and
 * loadApplet. loadApplet builds the API hosts, the service view and the domain checker, starts the
 * package sync and hands these parts to the host. After that, sendToServiceJSBridge routes
 * messages to the offline web view, the game controller or the service, depending on the applet
 * kind. Lifecycle calls reach the API hosts only through invokeFinApplet, which checks the created
 * flag. The flags below carry progress between these asynchronous callbacks.
 */
package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.webkit.ValueCallback
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.ApiRegistry
import com.syvonix.lib.applet.appletinfo.AppSyncManager
import com.syvonix.lib.applet.appletinfo.FinAppDownloader
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.ICallback
import androidx.lifecycle.Lifecycle
import com.syvonix.lib.applet.main.AppletUpdateManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.page.PageStack
import com.syvonix.lib.applet.main.event.AppletEventReporter
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AppletLauncher
import com.syvonix.lib.applet.main.state.FinAppletStateManager
import com.syvonix.lib.applet.main.state2.FailureState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.parseQueryParams
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.report.ReportEventStore
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.service.j2v8.J2V8Checker
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.webview.TbsChecker
import com.google.gson.JsonObject
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements AppletHome for one Host. App info, app config and store config are read through the
 * host on every access, so a host that replaces those objects is seen at once.
 */
class FinAppletLoader(private val host: Host) : AppletHome {

    /**
     * The activity and finContext are captured once at construction, unlike the getter-backed
     * properties below.
     */
    private val activity: FragmentActivity = host.activity
    private val finContext: FinContext = host.finContext
    /**
     * Set when loadApplet begins. It stops launchApplet from loading twice, and invokeFinApplet
     * checks it before running any block.
     */
    private var created = false
    /**
     * Set by onServiceStart so that onServiceReady does not launch the first page a second time.
     */
    private var serviceStarted = false
    /**
     * The value isServiceReady reports. While it is false, sendToServiceJSBridge drops messages
     * unless the applet is offline web.
     */
    private var serviceConnected = false
    /**
     * Params held back by sendServiceReadyDone while the service was not ready. They are sent and
     * cleared on the next call that passes connected as true.
     */
    private var pendingServiceParams: String? = null
    /**
     * The last reported weak-network state, seeded at construction so that checkWeakNetwork
     * reports only changes.
     */
    private var weakNetwork: Boolean = NetworkUtils.isWeakNetwork(activity)

    private val finAppInfo: FinAppInfo
        get() = host.finAppInfo
    private val finAppConfig: FinAppConfig
        get() = host.finAppConfig
    private val storeConfig: FinStoreConfig
        get() = host.finStoreConfig
    /**
     * Assigned only in loadApplet. Reading it earlier throws, which is why lifecycle forwarding
     * goes through invokeFinApplet.
     */
    override lateinit var apisManager: ApiHost
    /**
     * Created only for applets and components and stays null for other kinds, hence the safe calls
     * on it.
     */
    private var apiRegistry: ApiRegistry? = null
    /**
     * Empty when the app info has no framework version. It is passed to the framework existence
     * check in syncApplet.
     */
    private val frameworkVersion: String
        get() = finAppInfo.frameworkVersion.orEmpty()
    /**
     * Null whenever the host's page container is not a PageStack, so callers must handle a missing
     * page stack.
     */
    private val pageManager: PageStack?
        get() = host.getPageContainer() as? PageStack
    private val appConfig: AppConfig
        get() = host.appConfig
    /**
     * Set by tryReuse and read back through isPrivacySettingRequested. privacySettingLoaded is
     * separate and limits fetchPrivacySetting to one request per loader.
     */
    private var privacySettingRequested = false
    private var privacySettingLoaded = false

    /**
     * Pairs onAudioInterruptionBegin with onAudioInterruptionEnd: begin goes out once per
     * background stay, and end goes out once on the next foreground.
     */
    private var audioInterrupted = false

    /**
     * Built on first use from the host. onCreate, syncApplet and the failure callbacks all drive
     * the same instance.
     */
    override val finAppletStateManager: AppletLauncher by lazy { FinAppletStateManager(host) }
    /**
     * onCreate calls exactly one of this entry's methods, chosen by applet kind and app type.
     */
    internal val finAppletLoadEntry: AppletTypeHandler by lazy {
        AppletLoadEntry(activity, host, finAppletEventCallback)
    }
    /**
     * Set in loadApplet only for non-offline-web applets, so offline-web paths must not read it.
     */
    override lateinit var appService: AppServiceView
        private set

    val finAppletEventManager: AppletEventReporter by lazy {
        AppletEventReporter()
    }
    /**
     * Adapts the EventListener's more flag into updateState. rootPath and timestamp are left to
     * the defaults declared by the interface.
     */
    override val finAppletEventCallback: EventListener by lazy {
        object : EventListener {
            override fun onEvent(event: String, more: Boolean, properties: Map<String, Any?>?) {
                onFinAppletEvent(event, updateState = more, properties = properties)
            }
        }
    }
    /**
     * Every call this class makes to the update manager is posted to the UI thread with
     * runOnUiThread.
     */
    val appletUpdateManager: AppletUpdateManager by lazy {
        AppletUpdateManager(host)
    }

    override val finAppDownloader: FinAppDownloader
        get() = host.packageDownloader

    override var hasPendingEvent = false

    override var pendingEventData: String? = null

    private var foreground = false

    /**
     * Setup order matters here. Created is set first. Then the pre-load hook, the API hosts, the
     * game controller, the service view and the domain checker are prepared before the sync
     * starts. Games are marked connected only after attachServices, while other non-offline-web
     * applets are marked connected at once. Offline web never gets an appService and is never
     * marked connected.
     */
    private fun loadApplet(applet: FinApplet?) {
        FLog.d(TAG, "onCreate")
        // Set before anything else, so callbacks fired during setup already pass invokeFinApplet.
        setCreated(true)

        host.onPreLoad()

        apisManager = ApiHost(host, storeConfig)
        apisManager.initialize()

        // The registry exists only for these two kinds. The attachApplet branch below depends on
        // that.
        if (finAppInfo.isApplet || finAppInfo.isComponent) {
            apiRegistry = ApiRegistry(host, storeConfig)
            apiRegistry?.initialize()
        }

        if (finAppInfo.isGame) {
            // Games require the activity to be a FinAppHomeActivity, because the cast throws
            // otherwise.
            GameController.getInstance(activity as FinAppHomeActivity).initialize()
        }

        if (!finAppInfo.isOfflineWeb) {
            appService = AppServiceView(host)
            if (!finAppInfo.isGame) {
                setServiceConnected(true)
            }
        }

        // The domain certificates are set first. fetchRuntimeDomain then installs a checker at
        // once and replaces it when the store answers.
        finContext.setDomainCrts()
        fetchRuntimeDomain()

        // The sync is asynchronous, so host.onPostSync below runs once the sync has started, not
        // after it finishes.
        syncApplet(applet)

        // (host as? AppHost)?.onSyncStarted() names no member of AppHost; it waits, commented.

        host.onPostSync()

        if (finAppInfo.isOfflineWeb) {
            (host as? AppHost)?.initPageManager(apisManager)
        } else if (finAppInfo.isGame) {
            (host as? AppHost)?.let {
                it.attachServices(appService, apisManager)
                setServiceConnected(true)
            }
        } else {
            // Uses the registry created above. The !! throws if the applet is neither an applet
            // nor a component.
            host.attachApplet(apiRegistry!!, apisManager, appService)
        }

        host.onLoaded()
    }

    // Loads the applet right away, or once the main thread is idle when TBS has to be prepared on old devices.
    private fun launchApplet(applet: FinApplet? = null) {
        // Returns without loading if a load already happened or the activity is finishing or
        // destroyed.
        if (isCreated() || (activity.isFinishing || activity.isDestroyed)) {
            return
        }
        // The checks are repeated because this may run later from an idle handler. If the activity
        // has already passed STARTED or RESUMED, onStart or onResume is replayed, because those
        // calls were skipped before created was set. For example, a resumed activity gets both
        // calls, while an activity that is only started gets onStart alone.
        val load = {
            if (!isCreated() && !(activity.isFinishing || activity.isDestroyed)) {
                loadApplet(applet)
                if (host.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    onStart()
                }
                if (host.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume()
                }
            }
        }
        // On API levels below 26, when J2V8 is unsupported and TBS is to be used, loading waits
        // for the main looper to go idle. Returning false from the idle handler removes it, and the
        // load checks created again, so two queued handlers load once. The activity is checked
        // again because it can finish before the queue goes idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            && !J2V8Checker.isSupported(activity, finContext.packageManager.isEnabled())
            && TbsChecker.canUseTbsWithX5(activity, finAppConfig.isDisableTbs, null)
        ) {
            Looper.myQueue().addIdleHandler {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    load()
                }
                false
            }
            return
        }
        load()
    }

    /**
     * Starts the app sync. On success it takes one of four paths: offline web, framework present
     * and not a game, framework present and a game, or framework missing, which is a failure.
     */
    private fun syncApplet(applet: FinApplet?) {
        FLog.d(TAG, "sync app")
        // Applies the custom avatar and title to the applet record, saves it and counts one use.
        // It does nothing when the activity is gone, the applet is null or the package manager is
        // disabled.
        val onPackageReady = {
            if (!(activity.isFinishing || activity.isDestroyed) && applet != null
                && finContext.packageManager.isEnabled()
            ) {
                if (!finAppInfo.customAppAvatar.isNullOrEmpty()) {
                    applet.icon = finAppInfo.customAppAvatar
                }
                if (!finAppInfo.customAppTitle.isNullOrEmpty()) {
                    applet.name = finAppInfo.customAppTitle
                }
                storeManager().appletStore.saveApplet(applet)
                updateAppletUsage()
            }
        }
        // The service load is skipped when a loading callback claims custom content for this app.
        val loadService = {
            val appletLoadingCallback = FinAppProcessClient.appletLoadingCallback
            if (!(appletLoadingCallback != null && appletLoadingCallback.shouldShowCustomContent(finAppInfo))) {
                finAppletStateManager.loadService()
            }
        }
        AppSyncManager().syncApplet(host, object : FinSimpleCallback<Any?>() {
            override fun onError(code: Int, error: String?) {
                // A sync error always goes to failWithRetry with false as the second argument. A
                // null message becomes the orDefault value.
                finAppletStateManager.failWithRetry(Error(code, "", error.orDefault()), false)
            }

            override fun onProgress(status: Int, info: String?) {
                FLog.d(TAG, "syncApp onProgress")
                // Status 103 reports unzip_applet_start. Status 104 reports unzip_applet_done,
                // with info read through toLong as packageSize. Other statuses are only logged.
                when (status) {
                    103 -> onFinAppletEvent("unzip_applet_start", updateState = true)
                    104 -> onFinAppletEvent(
                        "unzip_applet_done",
                        updateState = true,
                        properties = mapOf("packageSize" to info?.toLong())
                    )
                }
            }

            override fun onSuccess(result: Any?) {
                val packageEnabled = finContext.packageManager.isEnabled()
                // With the package manager enabled, offline web fetches the first entry of
                // packages, which must be non-null and non-empty. Content then loads on the UI
                // thread, and onPackageReady runs right after that post. With the manager
                // disabled, content loads at once and usage is counted directly.
                if (finAppInfo.isOfflineWeb) {
                    if (packageEnabled) {
                        finContext.packageManager.getPackage(finAppInfo.packages!![0],
                            object : FinSimpleCallback<Package>() {
                                override fun onSuccess(result: Package) {
                                    activity.runOnUiThread {
                                        if (!(activity.isFinishing || activity.isDestroyed)) {
                                            (host as AppHost).pageManager?.loadContent()
                                        }
                                    }
                                    onPackageReady()
                                }

                                override fun onError(code: Int, error: String?) {
                                    // A package error after the activity has gone is ignored
                                    // rather than turned into a failure state.
                                    if ((activity.isFinishing || activity.isDestroyed)) {
                                        return
                                    }
                                    finAppletStateManager.failWithRetry(
                                        Error(code, "", error.orEmpty()), false
                                    )
                                }
                            })
                        return
                    }
                    (host as AppHost).pageManager?.loadContent()
                    updateAppletUsage()
                    return
                }
                // Checks that the framework version is installed for this store. The store name
                // and the version together select the location.
                val frameworkExists =
                    ActivityUtils.isFrameworkExists(activity, storeConfig.storeName, frameworkVersion)
                if (frameworkExists) {
                    if (!finAppInfo.isGame) {
                        // Non-game applets load the service without waiting for packages. Usage is
                        // counted here only when the package manager is disabled, because
                        // otherwise onPackageReady counts it.
                        if (packageEnabled) {
                            finContext.packageManager.initPackages(object : FinSimpleCallback<List<Package>>() {
                                override fun onSuccess(result: List<Package>) {
                                    onPackageReady()
                                }
                            })
                        }
                        loadService()
                        if (!packageEnabled) {
                            updateAppletUsage()
                        }
                        return
                    }
                    // Games wait for all packages before loading the service. A failure without a
                    // message falls back to the localized unzip-failed text, formatted with
                    // appletText.
                    finContext.packageManager.initPackages(object : FinSimpleCallback<List<Package>>() {
                        override fun onSuccess(result: List<Package>) {
                            onPackageReady()
                            loadService()
                        }

                        override fun onError(code: Int, error: String?) {
                            val defaultMessage = activity.getString(R.string.fin_applet_unzip_failed)
                                .format(finAppConfig.appletText)
                            finAppletStateManager.failWithRetry(Error(code, "", error ?: defaultMessage), false)
                        }
                    })
                    return
                }
                // A missing framework always fails with code 13009 and the localized
                // framework-load message, with no retry of the sync.
                val message = activity.getString(R.string.fin_applet_framework_load_failed)
                finAppletStateManager.failWithRetry(Error(13009, "", message), false)
            }
        })
    }

    /**
     * Only a remote applet, meaning none of the three local kinds, with privacySettingType 2 asks
     * the store, and only once per loader. With type 1, any setting stored under the appId is
     * removed. A local applet with type 2 matches neither branch and gets no action.
     */
    private fun fetchPrivacySetting() {
        val privacySettingStore = storeManager().privacySettingStore
        if (!finAppInfo.isLocalApplet && !finAppInfo.isLocalAssetsApplet && !finAppInfo.isLocalInterfaceApplet
            && finAppInfo.privacySettingType == 2 && !privacySettingLoaded
        ) {
            val storeConfigJson = getGSon().toJson(finAppInfo.finStoreConfig)
            ApiClientProvider.getApi().getPrivacySetting(storeConfigJson, finAppInfo.appId.orEmpty())
                .enqueue(object : Callback<ApiResponse<PrivacySetting>> {
                    override fun onFailure(call: Call<ApiResponse<PrivacySetting>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        FLog.e(TAG, "getAppletPrivacySetting fail", t)
                    }

                    override fun onResponse(
                        call: Call<ApiResponse<PrivacySetting>>,
                        response: Response<ApiResponse<PrivacySetting>>
                    ) {
                        if (response.isSuccessful) {
                            // The body is cast as non-null. A null data field saves nothing.
                            val body = response.body() as ApiResponse<PrivacySetting>
                            body.data?.let { privacySettingStore.save(it) }
                            FLog.d(TAG, "getAppletPrivacySetting success")
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val error = ApiError.convert(response)
                            val errorMsg = error.errorMsg
                            // Logs errorMsg, or bodyError when errorMsg is blank.
                            val message = if (errorMsg.isBlank()) error.bodyError else errorMsg
                            FLog.e(TAG, "getAppletPrivacySetting fail", Throwable(message))
                        }
                    }
                })
            // Set right after enqueueing, before any answer arrives, so a failed request is not
            // sent again by this loader.
            privacySettingLoaded = true
            return
        }
        if (finAppInfo.privacySettingType == 1) {
            if (privacySettingStore.loadByKey(finAppInfo.appId.orEmpty()) != null) {
                privacySettingStore.removeByName(finAppInfo.appId.orEmpty())
            }
        }
    }

    /**
     * The domain checker of the applet's network calls and web views, with the run-time domains
     * its store lists; a local applet's store lists none (the checker lets its calls through).
     * Until the store answers, no domain is listed.
     */
    private fun fetchRuntimeDomain() {
        // Installed before the request so that domain checks have a checker while the call is in
        // flight.
        finContext.domainChecker = DomainChecker(host, null, false)
        // Local-assets applets are not excluded here and do send the request.
        if (finAppInfo.isLocalApplet || finAppInfo.isLocalInterfaceApplet) {
            return
        }
        ApiClientProvider.getApi().getAppletRuntimeDomain(getGSon().toJson(finAppInfo.finStoreConfig), finAppInfo.appId.orEmpty())
            .enqueue(object : Callback<ApiResponse<AppRuntimeDomain>> {
                override fun onFailure(call: Call<ApiResponse<AppRuntimeDomain>>, t: Throwable) {
                    FLog.e(TAG, "getAppletRuntimeDomain fail", t)
                }

                override fun onResponse(call: Call<ApiResponse<AppRuntimeDomain>>, response: Response<ApiResponse<AppRuntimeDomain>>) {
                    if (response.isSuccessful) {
                        // A null body or null data produces a checker built with null domains, the
                        // same as the initial one. On failure, the initial checker stays.
                        finContext.domainChecker = DomainChecker(host, response.body()?.data, false)
                    } else {
                        FLog.e(TAG, "getAppletRuntimeDomain fail", Throwable(ApiError.convert(response).errorMsg))
                    }
                }
            })
    }

    /**
     * The StoreManager is looked up from the application on every call.
     */
    private fun storeManager(): StoreManager {
        return StoreManager.getInstance(activity.application)
    }

    /**
     * A weak first reading is reported at once. A non-weak reading is taken again 600 ms later,
     * and that later reading is the one compared. Only a difference from weakNetwork sends
     * onWeakNetworkChange and updates it. For example, stored false with a first read of false
     * waits 600 ms, and a read of true then sends and stores true.
     */
    private fun checkWeakNetwork() {
        var isWeak = NetworkUtils.isWeakNetwork(activity)
        val notifyIfChanged = {
            if (weakNetwork != isWeak) {
                val networkStatus = NetworkUtils.weakNetworkResult(isWeak)
                FLog.d("onWeakNetworkChange", networkStatus.toString())
                sendToServiceJSBridge("onWeakNetworkChange", networkStatus.toString())
                weakNetwork = isWeak
            }
        }
        if (!isWeak) {
            MainThreadHandler.getHandler().postDelayed({
                isWeak = NetworkUtils.isWeakNetwork(activity)
                notifyIfChanged()
            }, 600)
        } else {
            notifyIfChanged()
        }
    }

    /**
     * Runs only for a FinAppHomeActivity whose loading callback claims custom content. It shows
     * that content on the UI thread with a new handler.
     */
    private fun showCustomLoading() {
        if (activity !is FinAppHomeActivity) return
        val loadingCallback = FinAppProcessClient.appletLoadingCallback
        if (loadingCallback?.shouldShowCustomContent(finAppInfo) != true) return
        activity.runOnUiThread {
            loadingCallback.showCustomContent(finAppInfo, activity, FinAppProcessClient.AppletCustomContentHandler())
        }
    }

    private fun launchFirstPage() {
        finAppletStateManager.launchPage(false)
    }

    /**
     * Marks the service as started before launching, so the later onServiceReady skips its own
     * launch.
     */
    override fun onServiceStart() {
        FLog.d(TAG, "onServiceStart()")

        serviceStarted = true

        launchFirstPage()
    }

    override fun onServiceReady() {
        FLog.d(TAG, "onServiceReady()")
        // The first page is launched here only when onServiceStart has not already launched it.
        if (!serviceStarted) {
            launchFirstPage()
        }
        // Passing true only sends params already held back; the serviceParams argument is ignored
        // in that branch.
        sendServiceReadyDone(pendingServiceParams, true)
        // pageManager?.onServiceReady() names no member of the page stack; it waits, commented.
    }

    /**
     * Records the close with now used both as the event time and as the end time. The open time is
     * the one reset on each foreground by notifyAppForeground, and the host resolves the page
     * path.
     */
    override fun recordPageEvent() {
        val currentTimeMillis = System.currentTimeMillis()
        val info = host.getPageEventInfo()
        val pagePath = host.resolvePagePath(info.pagePath)
        eventRecorder.recordAppletClose(
            finAppInfo.appId.orEmpty(), finAppInfo.appVersion, finAppInfo.sequence,
            finAppInfo.isGrayVersion, finAppInfo.frameworkVersion, finAppInfo.groupId, storeConfig.apiServer,
            currentTimeMillis, finContext.appOpenTime, currentTimeMillis, pagePath, finAppInfo.from,
            ReportEventStore.ReportMode.DEFAULT
        )
    }

    override fun exit() {
        host.finishApplet()
    }

    /**
     * Counts a use only for release applets with a non-blank appId and an existing release record.
     * It increments numberUsed, stamps timeLastUsed, saves the record and adds it to the used list
     * for the configured user.
     */
    fun updateAppletUsage() {
        if (finAppInfo.appType == "release") {
            val appId = finAppInfo.appId
            if (!appId.isNullOrBlank()) {
                val appletStore = storeManager().appletStore
                val applet = appletStore.getAppletByType(appId, FinAppletType.RELEASE)
                if (applet != null) {
                    applet.numberUsed = applet.numberUsed + 1
                    applet.timeLastUsed = System.currentTimeMillis()
                    appletStore.saveApplet(applet)
                    storeManager().usedAppletStore.saveUsedApplet(applet, finAppConfig.userId)
                }
            }
        }
    }

    /**
     * Drops the message unless the service is connected or the applet is offline web. Before
     * creation, the fallback only logs it. Offline web goes to the page web view, games always go
     * to the controller with view id 0, and other applets go to appService with null event and
     * params turned into empty strings.
     */
    override fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
        if (!isServiceReady() && !finAppInfo.isOfflineWeb) {
            FLog.w(TAG, "sendToServiceJSBridge, service not initialized, return " +
                    "event:$event params:$params viewId:$viewId")
            return
        }

        invokeFinApplet({
            FLog.d(TAG, "sendToServiceJSBridge event:$event params:$params viewId:${viewId.toString()}")
            if (finAppInfo.isOfflineWeb) {
                (host as AppHost).pageManager?.webLayout?.webView
                    ?.sendToWebJSBridge(event, params, viewId, callback)
            } else if (finAppInfo.isGame) {
                GameController.getInstance(activity as FinAppHomeActivity)
                    .sendToServiceJSBridge(event, params, 0, callback)
            } else {
                it.appService.sendToServiceJSBridge(event.orEmpty(), params.orEmpty(), viewId, callback)
            }

            // After forwarding, some events also drive launch bookkeeping.
            when (event) {
                "custom_event_DOMReady" -> {
                    FLog.d(TAG, "custom_event_DOMReady")

                    // Finishes the cold start once, for the first DOM-ready page that matches the
                    // start path. The path is pageURL when that is non-blank, otherwise rootPath,
                    // with one leading slash removed. For example, /pages/index/index becomes
                    // pages/index/index, which a page path of pages/index/index.html contains.
                    if (!finContext.isAppLaunchDurationRecorded && viewId != null) {
                        val pageView = pageManager?.getPageView(viewId)
                        if (pageView != null) {
                            var path = finContext.startParams?.let { startParams ->
                                startParams.pageURL.orEmpty().takeUnless { url -> url.isBlank() }
                                    ?: appConfig.rootPath
                            } ?: appConfig.rootPath
                            if (path.startsWith("/")) {
                                path = path.substring(1)
                            }
                            val pagePath = pageView.path
                            if (pagePath.contains(path)) {
                                it.finAppletStateManager.finishLaunch("cold_start", pagePath, pageView.getViewId())
                            }
                        }
                    }
                }
                "DOMContentLoaded" -> {
                }
                "custom_event_PAGE_EVENT" -> {
                    // Non-blank params must be valid JSON, because JSONObject throws otherwise.
                    // Only a data.eventName of __DOMReady with a view id triggers the delayed
                    // page-ready call.
                    if (!params.isNullOrBlank() &&
                        "__DOMReady" == JSONObject(params).optJSONObject("data")?.optString("eventName") &&
                        viewId != null) {
                        val pageCore = pageManager?.getPageView(viewId)
                        pageCore?.let { page ->
                            // The page's DOM-ready marks (a PageView's setDomReady/onDomReady, pending with
                            // PageView) wait, commented.
                            // The static-preload check and onPageReady run 200 ms after DOM ready,
                            // on the main thread.
                            MainThreadHandler.getHandler().postDelayed(
                                {
                                    val path = page.path
                                    // The page's web view preload rule (getHandleWebViewPreload) names no
                                    // member of the app config; it waits, commented.
                                    host.onPageReady(path)
                                },
                                200
                            )
                        }
                    }
                }
            }
        }, {
            // Reached only when the loader is not yet created.
            FLog.w(TAG, "sendToServiceJSBridge not initialized event:$event params:$params viewId:${viewId.toString()}")
        })
    }

    /**
     * Reports the loader's own flag, not appService's readiness.
     */
    override fun isServiceReady(): Boolean = serviceConnected

    override fun isCreated(): Boolean = created

    override fun setPrivacySettingRequested(requested: Boolean) {
        privacySettingRequested = requested
    }

    override fun isPrivacySettingRequested(): Boolean = privacySettingRequested

    /**
     * The callback is not used, and nothing is sent when there is no PageStack; broadcastToPages
     * behaves the same way.
     */
    override fun dispatchToPages(event: String?, params: String?, viewIds: IntArray?, callback: ValueCallback<String>?) {
        pageManager?.dispatch(event, params, viewIds)
    }

    override fun broadcastToPages(event: String?, params: String?, viewIds: IntArray?, callback: ValueCallback<String>?) {
        pageManager?.broadcast(event, params, viewIds)
    }

    // The host's handleApi is its page container's dispatchEvent, which takes the same
    // arguments; a name the container does not handle gets no answer.
    override fun callApi(event: String, params: String, callback: ICallback) {
        host.getPageContainer()?.dispatchEvent(event, params, false, callback)
    }

    /**
     * Reuse needs the current applet to be offline web, loaded or ready. Local and local-assets
     * requests need the same version and type. Other requests need the same type, plus the same
     * sequence for temporary, remoteDebug and review, or the same codeId for trial and
     * development. Local-interface requests skip these two checks. For example, a release request
     * whose downloaded record has version 1.2 while the host runs 1.1 returns false.
     */
    override fun tryReuse(appInfo: FinAppInfo): Boolean {
        val hostAppInfo = host.finAppInfo
        return if (!(hostAppInfo.isOfflineWeb || finAppletStateManager.isLoaded() || finAppletStateManager.isReady())) {
            false
        } else {
            // Hands the new app info to the host. Callers get true only after this has run.
            val reuse = {
                host.onReuse(appInfo)
            }
            if (appInfo.isLocalAssetsApplet || appInfo.isLocalApplet) {
                if (appInfo.appVersion == hostAppInfo.appVersion && appInfo.appType == hostAppInfo.appType) {
                    reuse()
                    true
                } else {
                    false
                }
            } else {
                val appType = appInfo.appType
                if (appType != hostAppInfo.appType)
                    false
                else {
                    if (!appInfo.isLocalInterfaceApplet) {
                        if (appInfo.appType == FinAppletType.TEMPORARY.value ||
                            appInfo.appType == FinAppletType.REMOTE_DEBUG.value ||
                            appInfo.appType == FinAppletType.REVIEW.value
                        ) {
                            if (appInfo.sequence != hostAppInfo.sequence) return false
                        }
                        if (appInfo.appType == FinAppletType.TRIAL.value || appInfo.appType == FinAppletType.DEVELOPMENT.value) {
                            if (appInfo.codeId != hostAppInfo.codeId) return false
                        }
                    }
                    val applet = finAppDownloader
                        .getLocalApplet(
                            hostAppInfo.appId, appType
                        )
                    // Reuses when no local record exists or when that record matches the host's
                    // version, type and md5. Reuse also marks the privacy setting as requested.
                    if (applet == null || (hostAppInfo.appVersion == applet.version && hostAppInfo.appType == applet.appletType && hostAppInfo.md5 == applet.fileMd5)) {
                        reuse()
                        setPrivacySettingRequested(true)
                        true
                    } else {
                        false
                    }
                }
            }
        }
    }

    /**
     * Runs the block with this loader on the calling thread, but only after creation. Otherwise it
     * runs the optional fallback.
     */
    override fun invokeFinApplet(block: (AppletHome) -> Unit, fallback: (() -> Unit)?) {
        if (isCreated()) {
            block(this)
        } else {
            fallback?.invoke()
        }
    }

    override fun onLaunchCalled() {
        FLog.d(TAG, "onLaunchCalled()")

        // The update manager is always driven on the UI thread.
        activity.runOnUiThread {
            appletUpdateManager.onLaunchCalled()
        }
    }

    /**
     * Reports each event, as a simple event when rootPath is null. Known start and done names then
     * open or close a performance trace keyed by id and name. Only done events carry packageSize,
     * and updateState advances the state machine.
     */
    override fun onFinAppletEvent(
        event: String,
        rootPath: String?,
        timestamp: Long,
        updateState: Boolean,
        properties: Map<String, Any?>?
    ) {
        if (rootPath == null) {
            finAppletEventManager.reportSimpleEvent(finAppInfo.appId.orEmpty(), event, timestamp)
        } else {
            finAppletEventManager.reportEvent(finAppInfo.appId.orEmpty(), rootPath, event, timestamp)
        }

        val performanceManager = finContext.performanceManager
        // packageSize must be a Long or absent, because the cast rejects other types. For example,
        // status 104 with info 2048 gives 2048 here, and that size is passed to the unzipApp end
        // trace.
        val packageSize = properties?.get("packageSize") as Long?

        when (event) {
            "launch_applet_start" -> performanceManager.traceEventStart(
                Performance(
                    id = "inner",
                    name = "processLaunch",
                    startTime = timestamp
                )
            )
            "launch_applet_done" -> performanceManager.traceEventEnd(
                Performance(
                    id = "inner",
                    name = "processLaunch",
                    startTime = timestamp
                )
            )
            "get_applet_info_start" -> performanceManager.traceEventStart(
                Performance(
                    id = "navigation",
                    name = "appInfo",
                    startTime = timestamp
                )
            )
            "get_applet_info_done" -> performanceManager.traceEventEnd(
                Performance(
                    id = "navigation",
                    name = "appInfo",
                    startTime = timestamp
                )
            )
            "get_framework_info_start" -> performanceManager.traceEventStart(
                Performance(
                    id = "navigation",
                    name = "frameworkInfo",
                    startTime = timestamp
                )
            )
            "get_framework_info_done" -> performanceManager.traceEventEnd(
                Performance(
                    id = "navigation",
                    name = "frameworkInfo",
                    startTime = timestamp
                )
            )
            "download_framework_start" -> performanceManager.traceEventStart(
                Performance(
                    id = "loadPackage",
                    name = "downloadFramework",
                    startTime = timestamp
                )
            )
            "download_framework_done" -> performanceManager.traceEventEnd(
                Performance(
                    id = "loadPackage",
                    name = "downloadFramework",
                    startTime = timestamp,
                    packageSize = packageSize
                )
            )
            "unzip_framework_start" -> performanceManager.traceEventStart(
                Performance(
                    id = "loadPackage",
                    name = "unzipFramework",
                    startTime = timestamp
                )
            )
            "unzip_framework_done" -> performanceManager.traceEventEnd(
                Performance(
                    id = "loadPackage",
                    name = "unzipFramework",
                    startTime = timestamp,
                    packageSize = packageSize
                )
            )
            "download_applet_start",
            "download_sub_package_start"
            -> performanceManager.traceEventStart(
                Performance(
                    id = "loadPackage",
                    name = "downloadPackage",
                    packageName = rootPath,
                    startTime = timestamp,
                    rootPath = rootPath
                )
            )
            "download_applet_done",
            "download_sub_package_done"
            -> performanceManager.traceEventEnd(
                Performance(
                    id = "loadPackage",
                    name = "downloadPackage",
                    packageName = rootPath,
                    startTime = timestamp,
                    rootPath = rootPath,
                    packageSize = packageSize
                )
            )
            "unzip_sub_package_start",
            "unzip_applet_start"
            -> performanceManager.traceEventStart(
                Performance(
                    id = "loadPackage",
                    name = "unzipApp",
                    packageName = rootPath,
                    startTime = timestamp,
                    rootPath = rootPath
                )
            )
            "unzip_sub_package_done",
            "unzip_applet_done"
            -> performanceManager.traceEventEnd(
                Performance(
                    id = "loadPackage",
                    name = "unzipApp",
                    packageName = rootPath,
                    startTime = timestamp,
                    rootPath = rootPath,
                    packageSize = packageSize
                )
            )
        }

        // Only events flagged by the caller move the state manager. Other events are reported and
        // traced only.
        if (updateState) {
            finAppletStateManager.transitionState(event)
        }
    }

    fun setServiceConnected(flag: Boolean) {
        serviceConnected = flag
    }

    override fun setForeground(visible: Boolean) {
        foreground = visible
    }

    override fun isInForeground(): Boolean = foreground

    override fun applyUpdate() {
        appletUpdateManager.applyUpdate()
    }

    fun setCreated(created: Boolean) {
        this.created = created
    }

    /**
     * The local-kind flags are checked before appType and take precedence over it. Only
     * local-assets and local applets show custom loading first, and local-interface applets skip
     * it. Any other app type is only logged, so nothing loads.
     */
    override fun onCreate() {
        FLog.d(TAG, "onCreate appType=${finAppInfo.appType}")

        if (finAppInfo.isLocalAssetsApplet) {
            FLog.d(TAG, "onCreate isLocalAssetsApplet")
            showCustomLoading()
            finAppletLoadEntry.onStop()
            return
        }

        if (finAppInfo.isLocalApplet) {
            FLog.d(TAG, "onCreate isLocalApplet")
            showCustomLoading()
            finAppletLoadEntry.reset()
            return
        }

        if (finAppInfo.isLocalInterfaceApplet) {
            finAppletLoadEntry.onCryptOrDirectLoad()
            return
        }

        when (finAppInfo.appType) {
            "release" -> {
                finAppletLoadEntry.onNormalStart()
                return
            }
            "trial" -> {
                finAppletLoadEntry.onNormalLoad()
                return
            }
            "review" -> {
                finAppletLoadEntry.onNormalReload()
                return
            }
            "temporary" -> {
                finAppletLoadEntry.onEncryptedReload()
                return
            }
            "remoteDebug" -> {
                finAppletLoadEntry.onCryptLoad()
                return
            }
            "development" -> {
                finAppletLoadEntry.onCryptReload()
                return
            }
        }
        FLog.e(TAG, "Unknown appType=${finAppInfo.appType}")
    }

    /**
     * The callback is unused. The result reaches the API hosts only after creation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        invokeFinApplet({
            it.apisManager.onActivityResult(requestCode, resultCode, data)
            apiRegistry?.onActivityResult(requestCode, resultCode, data)
        })
    }

    override fun onDestroy() {
        // Dev tools stop for remoteDebug even when the applet was never created.
        if (finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.stopDevTools()
        }

        invokeFinApplet({
            it.apisManager.onDestroy()
            apiRegistry?.onDestroy()
        })

        // The service load timeout is cancelled even when the applet was never created.
        finAppletStateManager.cancelServiceTimeout()
    }

    override fun onNewIntent(intent: Intent) {
        invokeFinApplet({
            it.apisManager.onNewIntent(intent)
            apiRegistry?.onNewIntent(intent)
        })
    }

    override fun onPause() {
        invokeFinApplet({
            it.apisManager.onPause()
            apiRegistry?.onPause()
        })
    }

    override fun onResume() {
        // Forwarding is skipped while the state machine is in a failure state.
        if (finAppletStateManager.getCurrentState() !is FailureState) {
            invokeFinApplet({
                it.apisManager.onResume()
                apiRegistry?.onResume()
            })
        }
    }

    override fun onStart() {
        // Posted to the main handler, so the failure check and the foreground notice run after the
        // current message, using the state at that time.
        MainThreadHandler.getHandler().post {
            if (finAppletStateManager.getCurrentState() !is FailureState) {
                notifyAppForeground()
            }
        }
    }

    override fun onStop() {
        notifyAppBackground()
    }

    /**
     * Offline web always qualifies. Other applets qualify only when the service is connected and
     * the state manager is ready.
     */
    private fun shouldHangOnBackground(): Boolean {
        return finAppInfo.isOfflineWeb || (isServiceReady() && finAppletStateManager.isReady())
    }

    private fun notifyAppBackground() {
        if (!shouldHangOnBackground()) {
            return
        }

        // onAppEnterBackground goes out on every stop. The audio begin notice goes out only if no
        // begin is still waiting for its end.
        invokeFinApplet({
            it.sendToServiceJSBridge("onAppEnterBackground", "{\"mode\":\"hang\"}", pageManager?.currentViewId())

            if (!audioInterrupted) {
                it.sendToServiceJSBridge("onAudioInterruptionBegin",
                        "{\"mode\":\"hang\"}",
                        pageManager?.currentViewId())
                audioInterrupted = true
            }
        })
    }

    private fun notifyAppForeground() {
        if (!shouldHangOnBackground()) {
            return
        }

        // Games send an empty JSON object, while other applets send the current page's path and
        // query.
        val params = if (finAppInfo.isGame) {
            JSONObject().toString()
        } else {
            getGSon().toJson(buildPageParams())
        }

        invokeFinApplet({
            it.sendToServiceJSBridge("onAppEnterForeground", params, pageManager?.currentViewId())

            if (audioInterrupted) {
                it.sendToServiceJSBridge("onAudioInterruptionEnd",
                        JSONObject().toString(),
                        pageManager?.currentViewId())
                audioInterrupted = false
            }
        })

        // The open time is reset whenever the hang check passes, even before creation, when
        // invokeFinApplet sent nothing.
        finContext.appOpenTime = System.currentTimeMillis()
    }

    /**
     * Without a current page, the params come from startParams if any are set. Otherwise they come
     * from the page path. For example, pages/detail/detail.html?id=7 gives path
     * pages/detail/detail and a query parsed from id=7. With no question mark the query is null,
     * and relaunch is added only when the host reports one.
     */
    private fun buildPageParams(): Map<String, Any?> {
        val params = mutableMapOf<String, Any?>()
        val pageCore = pageManager?.getCurrentPage()
        if (pageCore == null) {
            if (finAppInfo.startParams != null) {
                params["path"] = finAppInfo.startParams?.pageURL
                params["query"] = finAppInfo.startParams?.launchParams?.parseQueryParams()
                params["referrerInfo"] = finAppInfo.startParams?.referrerInfo
            }
        } else {
            val path = pageCore.path
            params["path"] = path.substringBefore("?").removeSuffix(".html")
            val query = path.substringAfter("?", "").takeUnless {
                it.isBlank()
            }
            params["query"] = query?.parseQueryParams()
            if (finAppInfo.startParams?.referrerInfo != null) {
                params["referrerInfo"] = finAppInfo.startParams?.referrerInfo
            }
            if (host.isRelaunch()) {
                params["relaunch"] = true
            }
        }
        return params
    }

    override fun onNetworkStatusChange(isConnected: Boolean, networkType: String) {
        // The weak-network check may send its own event now or 600 ms later, separately from the
        // status sent below.
        checkWeakNetwork()

        val params = JsonObject().also {
            it.addProperty("isConnected", isConnected)
            it.addProperty("networkType", networkType)
        }.toString()

        sendToServiceJSBridge("onNetworkStatusChange", params, pageManager?.currentViewId())
    }

    override fun onDownloadAppletSuccess(hasDownloadedApplet: Boolean) {
        // Runs on the UI thread. launchApplet gets no applet here, so onPackageReady saves no
        // record after this route.
        activity.runOnUiThread {
            appletUpdateManager.onAppletDownloadResult(hasDownloadedApplet, true)
            launchApplet()
        }
    }

    override fun onGetAppletInfoSuccess(hasDownloadedApplet: Boolean, success: Boolean) {
        // The privacy fetch runs on the caller's thread, before the update result is posted.
        fetchPrivacySetting()
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoResult(hasDownloadedApplet, success)
        }
    }

    override fun onDownloadAppletFailure(hasDownloadedApplet: Boolean, errorCode: Int, errorTitle: String, errorMsg: String) {
        // Only a failure with nothing downloaded before fails the state, and a blank message gets
        // the localized download-failed text. The update manager hears about the failure in both
        // cases.
        if (!hasDownloadedApplet) {
            var msg = errorMsg
            if (msg.isBlank()) {
                msg = activity.getString(R.string.fin_applet_service_exception_download_failed)
            }

            finAppletStateManager.failWithRetry(Error(errorCode, errorTitle, msg
            ), false)
        }

        activity.runOnUiThread {
            appletUpdateManager.onAppletDownloadResult(hasDownloadedApplet, false)
        }
    }

    override fun onGetAppletInfoFailure(hasDownloadedApplet: Boolean, errorCode: Int, errorTitle: String, errorMsg: String) {
        FLog.d(TAG, "onGetAppletInfoFailure errorCode=$errorCode " +
                "title=$errorTitle message=$errorMsg hasDownloadedApplet=$hasDownloadedApplet")
        // Always fails the state, passing hasDownloadedApplet as the retry argument.
        finAppletStateManager.failWithRetry(Error(errorCode, errorTitle, errorMsg), hasDownloadedApplet)
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoResult(hasDownloadedApplet, false)
        }
    }

    override fun onAppletReady(applet: FinApplet) {
        activity.runOnUiThread {
            // Passes the applet so that syncApplet can save it with the custom title and avatar.
            launchApplet(applet)
        }
    }

    // Sends "onServiceReadyDone" now, or keeps the params until the service is ready.
    override fun sendServiceReadyDone(serviceParams: String?, connected: Boolean) {
        if (connected) {
            pendingServiceParams?.let {
                sendToServiceJSBridge("onServiceReadyDone", it, 0)
                pendingServiceParams = null
            }
        } else {
            val params = serviceParams ?: "{}"
            if (appService.isServiceReady()) {
                sendToServiceJSBridge("onServiceReadyDone", params, 0)
            } else {
                pendingServiceParams = params
            }
        }
    }

    override fun setReferrerInfo(refererAppId: String, refererPath: String?) {
        val fromAppId = finAppInfo.fromAppId
        val referrerInfo = JsonObject()
        referrerInfo.addProperty("appId", refererAppId)
        // refererPath must be JSON object text. A null refererPath gives an empty extraData
        // object.
        referrerInfo.add("extraData", getGSon().fromJson(refererPath ?: "{}", JsonObject::class.java))

        if (finAppInfo.startParams != null) {
            finAppInfo.startParams?.referrerInfo = referrerInfo
        } else {
            // With no start params yet, a new StartParams is created that holds only the referrer
            // info.
            finAppInfo.startParams = FinAppInfo.StartParams(null, null, null, referrerInfo)
        }

        finAppInfo.fromAppId = fromAppId
    }

    companion object {
        private const val TAG = "FinAppletLoader"
    }
}
