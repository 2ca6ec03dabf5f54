package com.syvonix.lib.applet.client

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.appletinfo.AppletInfoLoader
import com.syvonix.lib.applet.cache.AppletStore
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.utils.SdkUtils
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletLauncher
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleObserver
import com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * The applets' manager ([FinAppClient.appletApiManager]): opens an applet of a configured store,
 * keeps each start's callback until the applet loads or fails, follows the applets' screens (the
 * lifecycle observer hears of them) and closes them.
 */
class FinAppManager internal constructor() {
    /** The start callbacks, by applet id, until the applet loads or fails. */
    val appletCallbacks: MutableMap<String, FinCallback<*>> = ConcurrentHashMap()

    private val running = LinkedHashMap<String, WeakReference<Activity>>()

    private var lifecycleObserver: IAppletLifecycleObserver? = null

    private var watched: Application? = null

    /** The host's application, known from the first start on. */
    lateinit var application: Application
        private set

    /** The applets the SDK keeps (their records). */
    val appletStore: AppletStore
        get() = StoreManager.getInstance(application).appletStore

    /** The applet whose screen was last in front. */
    var currentAppletId: String? = null
        private set

    fun setAppletLifecycleObserver(observer: IAppletLifecycleObserver?) {
        lifecycleObserver = observer
    }

    fun setAppletHandler(handler: IAppletHandler) {
        FinAppClient.appletHandler = handler
    }

    fun setAppletOpenTypeHandler(handler: IAppletOpenTypeHandler?) {
        FinAppClient.appletOpenTypeHandler = handler
    }

    fun startApplet(context: Context, appId: String, sequence: Int?, startParams: FinAppInfo.StartParams?, callback: FinCallback<*>?) =
        startApplet(context, null, appId, sequence, startParams, callback)

    /**
     * Opens the applet of the store at [apiServer] (the first store when it is empty). Without
     * the SDK's start, or with no such store, the start fails.
     */
    @JvmOverloads
    fun startApplet(context: Context, apiServer: String?, appId: String, sequence: Int?, startParams: FinAppInfo.StartParams?, callback: FinCallback<*>?,
                    fromAppId: String? = null) =
        start(context, apiServer, FinAppInfo(appId = appId, appType = "release", sequence = sequence ?: 0,
            startParams = startParams, fromAppId = fromAppId), callback)

    /** Opens [info]'s applet of the store at [apiServer] (the first store when it is empty), for the SDK's user. */
    private fun start(context: Context, apiServer: String?, info: FinAppInfo, callback: FinCallback<*>?) {
        val appId = info.appId.orEmpty()
        val config = FinAppClient.finAppConfig
        if (config == null) {
            fail(appId, callback, "SDK not initialized")
            return
        }
        val stores = config.finStoreConfigs
        val store = if (apiServer.isNullOrEmpty()) stores.firstOrNull()
        else stores.firstOrNull { it.apiServer.trimEnd('/') == apiServer.trimEnd('/') }
        if (store == null) {
            fail(appId, callback, "no applet store for ${apiServer.orEmpty()}")
            return
        }
        info.finStoreConfig = store
        info.userId = config.userId
        watch(context)
        if (callback != null) appletCallbacks[appId] = callback
        AppletLauncher.launch(context, info, null, callback = callback)
    }

    /**
     * Opens the applet a request names. A local-interface request's applet is one of the store at
     * its apiServer whose info the host's local-interface handler gives: the launch carries it, and
     * the applet's screen takes its framework and packages from the handler too. A local request's
     * zip is unpacked into the local store (errors 13011: no zip path, 13012: no framework path,
     * 13016: the zip does not unpack), then the applet starts.
     */
    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<*>?) {
        if (request is LocalInterfaceFinAppletRequest) {
            val config = FinAppClient.finAppConfig
            val store = config?.finStoreConfigs?.firstOrNull { it.apiServer.trimEnd('/') == request.apiServer.trimEnd('/') }
            if (store == null) {
                fail(request.appId, callback, "no applet store for ${request.apiServer}")
                return
            }
            watch(context)
            val requested = request.`toFinAppInfo$finapplet_release`()
            AppletInfoLoader(application, config, store).fetchAppletInfo(0, false, true, true, request.appId,
                requested.appType, null, null, null, requested.startParams, requested.extraData, success = { applet ->
                    start(context, store.apiServer, applet.toFinAppInfo().apply {
                        startParams = requested.startParams
                        debugInfo = requested.debugInfo
                        isForceUpdate = requested.isForceUpdate
                    }, callback)
                }, failure = { error ->
                    lifecycleObserver?.onOpenFailure(request.appId, error.getErrorMsg(context))
                    callback?.onError(error.getErrorLocalCode(context), error.getErrorMsg(context))
                })
            return
        }
        if (request !is LocalFinAppletRequest) {
            fail("", callback, "unsupported request ${request.type}")
            return
        }
        watch(context)
        val cb: FinCallback<*> = callback ?: NO_CALLBACK
        val finStore = FinStore(FinStoreConfig(storeName = FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, isOffline = true))
        val info = request.`toFinAppInfo$finapplet_release`().apply {
            finStoreConfig = finStore.getFinStoreConfig()
            // The local framework is installed as the local store's version 0.0.0 (LocalFrameworkSyncManager).
            frameworkVersion = "0.0.0"
        }
        val apiServer = Ref.ObjectRef<String>().apply { element = finStore.getFinStoreConfig().apiServer }
        val onFailure = LocalStartFailHandler(this, context, request, finStore, info, apiServer, cb)
        val launch = LocalLaunchAction(this, cb, request.appId, context, info, null, false, false, request)
        LocalUnzipAction(this, request.appletPath, onFailure, request.frameworkPath.orEmpty(), info, context,
            request.appId, request.appletPassword, request.appletUseCache, launch).invoke()
    }

    /**
     * Downloads applets of the store at [apiServer] (the first store when none) ahead of their starts:
     * the store's framework first, then each applet (FinStore.downloadApplets); the callback hears the
     * ids downloaded, or the framework's or an applet's failure.
     */
    fun downloadApplets(context: Context, apiServer: String?, appIds: MutableList<String>, isBatch: Boolean,
                        callback: FinSimpleCallback<List<String>>) {
        val stores = FinAppClient.finAppConfig?.finStoreConfigs.orEmpty()
        val store = stores.firstOrNull { apiServer.isNullOrEmpty() || it.apiServer == apiServer }
            ?: return callback.onError(-1, "no store $apiServer")
        runAsync(task = DownloadAppletsAction(FinStore(store), context, appIds, isBatch, callback))
    }

    /** A start that failed before the applet's screen: the callback and the observer hear why. */
    fun doOnAppletStartFail(context: Context, request: IFinAppletRequest, storeKey: String, info: FinAppInfo,
                            apiServer: String, code: Int, titleResId: Int, callback: FinCallback<*>?, msg: String?) {
        appletCallbacks.remove(info.appId.orEmpty())
        val title = context.getString(titleResId)
        FLog.e(TAG, "start ${info.appId} ($storeKey $apiServer) failed: $code $title")
        lifecycleObserver?.onOpenFailure(info.appId.orEmpty(), msg ?: title)
        callback?.onError(code, msg ?: title)
    }

    /**
     * Opens the applet a store's QR code names: a link on a configured store's server carrying
     * `appId` (and optionally `path`, `query`).
     */
    fun startAppletByQrcode(context: Context, qrcode: String, callback: FinCallback<*>?) {
        val uri = Uri.parse(qrcode.trim())
        val appId = runCatching { uri.getQueryParameter("appId") }.getOrNull()
        val store = FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull {
            val server = Uri.parse(it.apiServer)
            server.host != null && server.host == uri.host && server.port == uri.port
        }
        if (appId.isNullOrEmpty() || store == null) {
            fail(appId.orEmpty(), callback, "not an applet QR code of a configured store")
            return
        }
        val path = uri.getQueryParameter("path")
        val query = uri.getQueryParameter("query")
        val startParams = if (path == null && query == null) null else FinAppInfo.StartParams(path, query)
        startApplet(context, store.apiServer, appId, null, startParams, callback)
    }

    /**
     * Opens the trial version of an applet for the current user: the store is asked for it by
     * user; when it refuses, the load failure is told and the applet's error page opens.
     */
    fun startTrialApplet(context: Context, appId: String, callback: FinCallback<*>?) {
        val config = FinAppClient.finAppConfig
        val store = config?.finStoreConfigs?.firstOrNull()
        if (config == null || store == null) {
            fail(appId, callback, "SDK not initialized")
            return
        }
        watch(context)
        if (callback != null) appletCallbacks[appId] = callback
        val id = Ref.ObjectRef<String>().apply { element = appId }
        AppletInfoLoader(application, config, store).fetchAppletInfoForUser(0, false, true, appId, null,
            FinAppletType.TRIAL.value, FinAppletType.TRIAL.value, null, success = { applet ->
                val info = FinAppInfo(appId = appId, appType = FinAppletType.TRIAL.value, finStoreConfig = store,
                    appVersion = applet.version, codeId = applet.codeId, userId = config.userId)
                AppletLauncher.launch(context, info, null, callback = callback)
            }, failure = TrialErrorHandler(TrialFailHandler(this, id, context), context))
    }

    /** An applet that loaded (its first page is up): its start callback hears it. */
    @Suppress("UNCHECKED_CAST")
    fun onAppletLoadSuccess(appId: String) {
        (appletCallbacks.remove(appId) as? FinCallback<Any?>)?.onSuccess(null)
    }

    /** An applet that failed to load: its start callback and the observer hear why. */
    fun onAppletLoadFail(appId: String, code: Int, msg: String?) {
        lifecycleObserver?.onOpenFailure(appId, msg.orEmpty())
        appletCallbacks.remove(appId)?.onError(code, msg)
    }

    /**
     * The current user's favourite applets on the store at the request's apiServer (a page of
     * them); a failed request is sent once more.
     */
    fun getFavoriteApplets(context: Context, request: FavoriteAppletListRequest, callback: FinCallback<FavoriteAppletListResp?>) {
        val config = FinAppClient.finAppConfig
        val store = config?.finStoreConfigs?.firstOrNull { it.apiServer.trimEnd('/') == request.apiServer.trimEnd('/') }
        if (store == null) {
            callback.onError(START_ERROR, "no applet store for ${request.apiServer}")
            return
        }
        watch(context)
        val userId = config?.userId.orEmpty()
        val encryptedUserId = if (store.encryptUserId) SdkUtils.getInstance().encodeContentBySM(userId) else ""
        val plainUserId = if (store.encryptUserId) "" else userId
        ApiClientProvider.getApi().getFavoriteApplets(getGSon().toJson(store), plainUserId, encryptedUserId,
            request.pageNo, request.pageSize)
            .enqueue(FavoriteAppletsCallback(this, callback, store, plainUserId, encryptedUserId, request))
    }

    /** The applets the current user has used, from their stored records: the latest used first, then the most used. */
    fun getUsedApplets(context: Context): List<FinApplet> {
        val stores = StoreManager.getInstance(context.applicationContext as Application)
        return stores.usedAppletStore.loadItems().orEmpty()
            .filter(UserCacheFilter(FinAppClient.finAppConfig?.userId))
            .mapNotNull { stores.appletStore.loadByKey(it.id) }
            .sortedWith(FinAppletComparatorProvider())
    }

    /** Forgets that the applet was used, for every user. */
    fun removeUsedApplet(context: Context, appId: String) {
        StoreManager.getInstance(context.applicationContext as Application).usedAppletStore.updateAll(UsedAppletIdFilter(appId))
    }

    /** Closes every applet's screen. */
    fun closeApplets() {
        running.values.toList().forEach { it.get()?.finish() }
    }

    /** Closes the applet's screen, if it is open. */
    fun finishRunningApplet(appId: String) {
        running[appId]?.get()?.finish()
    }

    /** The applet as its open screen runs it; null when it is not open. */
    fun getAppletInfoFromRunning(appId: String): FinAppInfo? =
        (running[appId]?.get() as? FinAppHomeActivity)?.finAppInfo

    private fun fail(appId: String, callback: FinCallback<*>?, msg: String) {
        FLog.e(TAG, "start $appId failed: $msg")
        lifecycleObserver?.onOpenFailure(appId, msg)
        callback?.onError(START_ERROR, msg)
    }

    /** Follows the applets' screens in this process. */
    private fun watch(context: Context) {
        val app = context.applicationContext as Application
        application = app
        if (watched === app) return
        watched = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private fun appId(activity: Activity) =
                if (activity is FinAppHomeActivity) activity.intent.getStringExtra(FinAppHomeActivity.EXTRA_APP_ID) else null

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
                val appId = appId(activity) ?: return
                Handler(Looper.getMainLooper()).post {
                    if (activity.isFinishing && running[appId]?.get() !== activity) {
                        fail(appId, appletCallbacks.remove(appId), "the applet's screen could not open")
                    }
                }
            }

            /**
             * After the screen's onCreate: a screen without its applet has finished by then. The
             * start callback waits for the applet's load (onAppletLoadSuccess, onAppletLoadFail).
             */
            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
                val appId = appId(activity) ?: return
                if (activity.isFinishing) {
                    fail(appId, appletCallbacks.remove(appId), "the applet's screen could not open")
                    return
                }
                running[appId] = WeakReference(activity)
                lifecycleObserver?.onOpen(appId)
            }

            override fun onActivityResumed(activity: Activity) {
                val appId = appId(activity) ?: return
                currentAppletId = appId
                lifecycleObserver?.onActive(appId)
            }

            override fun onActivityPaused(activity: Activity) {
                val appId = appId(activity) ?: return
                if (activity.isFinishing) lifecycleObserver?.onClose(appId) else lifecycleObserver?.onInActive(appId)
            }

            override fun onActivityDestroyed(activity: Activity) {
                val appId = appId(activity) ?: return
                if (running[appId]?.get() === activity) running.remove(appId)
                if (currentAppletId == appId && running[appId] == null) currentAppletId = null
                lifecycleObserver?.onDestroy(appId)
            }

            override fun onActivityStarted(activity: Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
                val appId = appId(activity) ?: return
                if (running[appId]?.get() === activity) return
                running[appId] = WeakReference(activity)
                lifecycleObserver?.onOpen(appId)
            }
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    companion object {
        private const val TAG = "FinAppManager"

        /** The code a failed start is reported with. */
        const val START_ERROR = -1

        private val NO_CALLBACK = object : FinCallback<Any?> {
            override fun onSuccess(result: Any?) = Unit
            override fun onError(code: Int, error: String?) = Unit
            override fun onProgress(status: Int, info: String?) = Unit
        }
    }

    /** The token that stands for a user id in reports: its digest, so the id itself is not sent. */
    fun generateTokenWithOriginText(text: String): String = com.syvonix.lib.applet.utils.HashUtils.digest(text)
}
