/*
 * Fetches applet data from a configured URL in the background, either once when an applet host
 * starts ("pre") or on a repeating schedule for applets recorded in the local store ("periodic").
 * Both paths go through executeFetchData, which adds appid, a stored token and a timestamp to the
 * URL. They then reach requestFetchData, which sends an asynchronous GET on a shared, lazily built
 * OkHttp client, saves a successful body in the store for that apiServer, appId and userId, and
 * hands it to the callback. The pre path forwards the result to the host's JS bridge, while the
 * periodic path spaces out fetches using the timestamp of the stored "periodic" record.
 */
package com.syvonix.lib.applet.backgroundfetch

import android.app.Application
import android.webkit.URLUtil
import com.syvonix.lib.applet.cache.BackgroundFetchStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addLogInterceptor
import com.syvonix.lib.applet.modules.ext.passThrough
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ScheduledTasks
import java.io.IOException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Description: 后台数据预获取功能
 */
internal class BackgroundFetchInitializer {

    /**
     * OkHttpClient
     */
    private val okHttpClient: OkHttpClient by lazy {
        // Built on first use, so the debug flag for the log interceptor is read when the first
        // request is made; all three timeouts are 100 seconds.
        val builder = OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
        builder.addLogInterceptor(isDebugMode()).passThrough().build()
    }

    /**
     * Inside the applet process the flag comes from FinAppEnv's config; elsewhere it comes from
     * FinAppClient's config and falls back to false when that config is null.
     */
    private fun isDebugMode(): Boolean {
        return if (FinAppEnv.isAppletProcess) {
            FinAppEnv.finAppConfig.isDebugMode
        } else {
            FinAppClient.finAppConfig?.isDebugMode ?: false
        }
    }

    /**
     * Runs one "pre" fetch for the host's applet and pushes the result to the service JS bridge as
     * an onBackgroundFetchData event; appId must be non-null, since the !! throws before any
     * request is made.
     */
    fun startPreFetch(host: Host) {
        host.activity.let { activity ->
            host.finAppInfo.let { finAppInfo ->
                val preFetchUrl = finAppInfo.preFetchUrl
                val apiServer = host.finStoreConfig.apiServer
                val appId = finAppInfo.appId
                val userId = host.finAppConfig.userId
                FLog.d(
                    "BackgroundFetchInitializer",
                    "executeGetPreFetchData: apiUrl: $apiServer ; appId: $appId ; userId: $userId"
                )
                val application = activity.application
                executeFetchData(
                    preFetchUrl,
                    "pre",
                    apiServer,
                    appId!!,
                    userId,
                    application,
                    finAppInfo,
                    object : FinSimpleCallback<BackgroundFetchData>() {
                        // Runs on OkHttp's callback thread after the body has already been saved;
                        // if the activity is finishing or destroyed, nothing is sent.
                        override fun onSuccess(data: BackgroundFetchData) {
                            super.onSuccess(data)
                            if (activity.isFinishing || activity.isDestroyed) return
                            // JSONObject.put with a null value drops the key, so a missing start
                            // param leaves path, query or scene out of the event.
                            val newJson = JSONObject()
                                .put("fetchType", data.fetchType)
                                .put("fetchedData", data.fetchedData)
                                .put("timeStamp", data.timeStamp)
                                .put("path", finAppInfo.startParams?.pageURL)
                                .put("query", finAppInfo.startParams?.launchParams)
                                .put("scene", finAppInfo.startParams?.scene)
                            host.sendToServiceJSBridge(
                                "onBackgroundFetchData",
                                newJson.toString(),
                                0
                            )
                        }
                    })
            }
        }
    }

    /**
     * An interval of zero turns periodic fetching off. Otherwise the task goes to ScheduledTasks
     * with 0L and 600,000 ms (ten minutes), and each run re-reads the stored applets, so the hours
     * threshold in canGetPeriodicFetchData, not the schedule, limits how often each applet is
     * fetched.
     */
    fun startPeriodicFetch(hours: Int, application: Application) {
        if (hours == 0) return
        ScheduledTasks.schedule(
            { times: Long, _: ScheduledExecutorService ->
                val usedApplets = getUsedApplets(application)
                FLog.d(
                    "BackgroundFetchInitializer",
                    "executeGetPeriodicFetchDataTask: $times ; usedApplets = ${usedApplets.size}"
                )
                // Applets without a network URL, an apiUrl or an id are skipped silently.
                usedApplets.forEach { applet ->
                    applet.backgroundFetchUrl?.let { backgroundFetchUrl ->
                        if (!URLUtil.isNetworkUrl(backgroundFetchUrl)) return@let
                        val apiServer = applet.apiUrl ?: return@let
                        val appId = applet.id ?: return@let
                        val userId = FinAppClient.finAppConfig?.userId
                        if (canGetPeriodicFetchData(applet, application, hours)) {
                            FLog.d(
                                "BackgroundFetchInitializer",
                                "executeGetPeriodicFetchDataTask: apiUrl: $apiServer ; appId: $appId ; userId: $userId"
                            )
                            // No FinAppInfo is passed here, so the pre-only path, query, scene and
                            // version parameters are never added.
                            executeFetchData(
                                backgroundFetchUrl,
                                "periodic",
                                apiServer,
                                appId,
                                userId,
                                application,
                                null,
                                object : FinSimpleCallback<BackgroundFetchData>() {
                                    override fun onSuccess(data: BackgroundFetchData) {
                                        super.onSuccess(data)
                                        // The event is sent only if the applet is currently found
                                        // in ServiceRegistry. Otherwise the data is only stored.
                                        // The send waits, commented, for the IPC's
                                        // `ipc/ServiceRegistry` and `AppletLauncher.sendEvent` (in
                                        // no file); until then the data is only stored.
                                        val task: Any? = null
                                        if (task != null) {
                                            val appletApiManager = FinAppClient.appletApiManager
                                            val appletInfo =
                                                appletApiManager.getAppletInfoFromRunning(appId)

                                            val newJson = JSONObject()
                                                .put("fetchType", data.fetchType)
                                                .put("fetchedData", data.fetchedData)
                                                .put("timeStamp", data.timeStamp)
                                                .put("path", appletInfo?.startParams?.pageURL)
                                                .put("query", appletInfo?.startParams?.launchParams)
                                                .put("scene", appletInfo?.startParams?.scene)
                                            // AppletLauncher.sendEvent(
                                            //     task,
                                            //     "onBackgroundFetchData",
                                            //     newJson.toString(), 0,
                                            //     PeriodicFetchResultCallback()
                                            // )
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }, 0L, 10 * 60 * 1000L
        )
    }

    /**
     * Decides whether an applet is due for a fetch. With no stored "periodic" record it saves a
     * fresh one and returns false, so the first tick only seeds the record; after that it returns
     * true once the elapsed time reaches the interval, for example hours = 2 needs diff >=
     * 7,200,000 ms.
     */
    private fun canGetPeriodicFetchData(
        applet: FinApplet,
        application: Application,
        hours: Int
    ): Boolean {
        // Null values become empty strings here, although the caller already skips applets that
        // lack an apiUrl or an id.
        val apiUrl = applet.apiUrl.orEmpty()
        val appId = applet.id.orEmpty()
        val userId = FinAppClient.finAppConfig?.userId
        val storeManager = StoreManager.getInstance(application)
        val dirStore = storeManager.getDirStore(apiUrl, appId, userId)
        val periodicData = dirStore.loadByKey("periodic")

        FLog.d("BackgroundFetchInitializer", "canGetPeriodicFetchData periodicData = ${gSon.toJson(periodicData)}")

        if (periodicData == null) {
            dirStore.save(BackgroundFetchData("periodic"))
        } else {
            val diff = System.currentTimeMillis() - periodicData.timeStamp
            if (diff >= hours * 60 * 60 * 1000) {
                return true
            }
        }
        return false
    }

    /**
     * Only http or https URLs go on; for any other URL nothing is requested and the callback is
     * not called. Any exception while building the request is logged and swallowed, also without
     * calling the callback.
     */
    private fun executeFetchData(
        url: String?,
        fetchType: String,
        apiServer: String,
        appId: String,
        userId: String?,
        application: Application,
        finAppInfo: FinAppInfo?,
        callback: FinCallback<BackgroundFetchData>?
    ) {
        FLog.d("BackgroundFetchInitializer", "executeFetchData: $url ; $fetchType ; $appId ; $apiServer")
        try {
            if (URLUtil.isNetworkUrl(url)) {
                val storeManager = StoreManager.getInstance(application)
                // The store is keyed by apiServer, appId and userId; the same store supplies the
                // token and later receives the fetched data.
                val dirStore = storeManager.getDirStore(apiServer, appId, userId)
                val initData = dirStore.loadByKey("token")
                val token = initData?.token

                // Parameters are appended in this order: appid, then token only when it is
                // non-empty, then the current time in milliseconds as timestamp.
                val originUrl = HttpUrl.parse(url!!)
                val newUrlBuilder = originUrl?.newBuilder()
                newUrlBuilder?.addQueryParameter("appid", appId)
                if (!token.isNullOrEmpty()) {
                    newUrlBuilder?.addQueryParameter("token", token)
                }
                newUrlBuilder?.addQueryParameter("timestamp", System.currentTimeMillis().toString())
                // Only pre fetches add launch details, and each one only when it is non-null and
                // non-empty; appVersion is sent as customMiniprogramVersion.
                if (fetchType == "pre") {
                    finAppInfo?.run {
                        val pageURL = startParams?.pageURL
                        val query = startParams?.launchParams
                        val scene = startParams?.scene
                        val customMiniprogramVersion = appVersion

                        if (pageURL != null && pageURL.isNotEmpty()) {
                            newUrlBuilder?.addQueryParameter("path", pageURL)
                        }
                        if (query != null && query.isNotEmpty()) {
                            newUrlBuilder?.addQueryParameter("query", query)
                        }
                        if (scene != null && scene.isNotEmpty()) {
                            newUrlBuilder?.addQueryParameter("scene", scene)
                        }
                        if (customMiniprogramVersion != null && customMiniprogramVersion.isNotEmpty()) {
                            newUrlBuilder?.addQueryParameter(
                                "customMiniprogramVersion",
                                customMiniprogramVersion
                            )
                        }
                    }
                }
                val reqUrl = newUrlBuilder?.build().toString()
                requestFetchData(reqUrl, fetchType, dirStore, callback)
            }
        } catch (e: Exception) {
            FLog.e("BackgroundFetchInitializer", "executeGetPreFetchData: ", e)
        }
    }

    /**
     * Enqueues an asynchronous GET, so both callbacks run off the calling thread.
     */
    private fun requestFetchData(
        url: String,
        fetchType: String,
        dirStore: BackgroundFetchStore,
        callback: FinCallback<BackgroundFetchData>?
    ) {
        // 构建请求
        val request = Request.Builder()
            .url(url)
            .build()
        // 回调内容
        okHttpClient.newCall(request).enqueue(object : Callback {
            // A network failure reaches the callback as error code 9000 with the exception
            // message, or with an empty string when the message is null.
            override fun onFailure(call: Call, e: IOException) {
                FLog.e("BackgroundFetchInitializer", "requestFetchData onFailure: ", e)
                callback?.onError(9000, e.message ?: "")
            }

            // The body is read and logged before the status check; a non-2xx response is neither
            // saved nor reported to the callback.
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()
                val data = responseBody?.string()
                FLog.d("BackgroundFetchInitializer", "requestFetchData onResponse: $data")
                if (response.isSuccessful) {
                    val fetchData = BackgroundFetchData(fetchType, data)
                    // Saving comes before the callback, so the stored record is already in place
                    // when onSuccess runs.
                    dirStore.save(fetchData)
                    callback?.onSuccess(fetchData)
                }
            }
        })
    }

    /**
     * Returns one record per applet id, keeping the one with the largest timeLastUsed; for
     * example, two records with the same id and timeLastUsed 5 and 9 yield only the one with 9. A
     * null result from loadAll gives an empty list.
     */
    private fun getUsedApplets(application: Application): List<FinApplet> {
        val storeManager = StoreManager.getInstance(application)
        val appletStore = storeManager.appletStore
        val finApplets = appletStore.loadAll()
        if (finApplets != null) {
            val groupMap = finApplets.groupBy {
                it.id
            }
            val newApplets = mutableListOf<FinApplet>()
            groupMap.forEach { (t, u) ->
                if (u.size == 1) {
                    newApplets.add(u[0])
                } else {
                    newApplets.add(u.maxByOrNull { it.timeLastUsed } ?: u[0])
                }
            }
            return newApplets
        }
        return emptyList()
    }

    companion object
}
