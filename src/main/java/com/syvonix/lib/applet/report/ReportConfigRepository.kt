/*
 * Keeps the reporting settings as a JSON string in preferences and hands them to a callback,
 * either straight from that cache or after an asynchronous refresh from the server.
 * checkReportConfigCache chooses between the two by the age of the cached entry. fetchReportConfig
 * merges the server reply into the cache through updateReportConfigCache, or merges defaults on
 * any error, and then reads the result back with loadReportConfigCache. Server values arrive in
 * seconds and kilobytes and are stored in milliseconds and bytes.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import com.syvonix.lib.applet.client.FinStoreConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.common.DeviceInfoProvider
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.utils.PreferenceUtils

class ReportConfigRepository(
    private val application: Application,
    private val store: FinStore
) {

    /**
     * Not evaluated until finStoreConfig is first read, which happens only in fetchReportConfig.
     */
    private val finStoreConfigLazy = lazy { store.getFinStoreConfig() }
    private val deviceManagerLazy = lazy { DeviceInfoProvider(application) }
    /**
     * The preference name includes the API server, so each server keeps its own cache. Unlike the
     * lazy fields, this calls store.getFinStoreConfig() at construction.
     */
    private val reportConfigCachePref = PreferenceUtils(
        application,
        store.getFinStoreConfig().apiServer + "_reportConfigCache",
        ""
    )
    /**
     * Reads and writes of this property go through the delegate reportConfigCachePref.
     */
    private var reportConfigCacheString: String by reportConfigCachePref
    private val finStoreConfig: FinStoreConfig by finStoreConfigLazy
    private val deviceManager: DeviceInfoProvider by deviceManagerLazy

    /**
     * Sends the store config as JSON plus the device info. enqueue returns at once, and each
     * response or failure path later ends by calling callback once.
     */
    private fun fetchReportConfig(callback: ReportConfigCallback) {
        val apiClient = ApiClientProvider.getApi()
        val storeConfigJson = getGSon().toJson(finStoreConfig)
        apiClient.getReportConfig(storeConfigJson, deviceManager.getDeviceInfo()).enqueue(object : Callback<ApiResponse<ReportConfig>> {
            override fun onResponse(
                call: Call<ApiResponse<ReportConfig>>,
                response: Response<ApiResponse<ReportConfig>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body() as ApiResponse<ReportConfig>
                    FLog.d("PrivateReportConfig", "getReportConfig success")
                    val reportConfig = body.data
                    // A null data field makes updateReportConfigCache return without writing, so
                    // the callback gets whatever is already stored, or the defaults.
                    updateReportConfigCache(reportConfig)
                    callback.onReportConfigCacheReady(loadReportConfigCache())
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val apiError = ApiError.convert(response)
                    val errorMsg = apiError.errorMsg
                    // Prefers errorMsg and falls back to bodyError when errorMsg is blank; the
                    // result is only logged.
                    val errorMessage =
                        if (errorMsg.isBlank()) apiError.bodyError else errorMsg
                    FLog.e(
                        "PrivateReportConfig",
                        "getReportConfig error : ${Throwable(errorMessage).localizedMessage}"
                    )
                    // Every default field is non-null, so this replaces all cached values and
                    // stamps cacheTime with the current time. That keeps checkReportConfigCache
                    // from fetching again for 24 hours.
                    updateReportConfigCache(buildDefaultReportConfig())
                    callback.onReportConfigCacheReady(loadReportConfigCache())
                }
            }

            override fun onFailure(call: Call<ApiResponse<ReportConfig>>, e: Throwable) {
                FLog.d("RestUtil", "request onFailure:${e.localizedMessage}")
                FLog.e(
                    "PrivateReportConfig",
                    "getReportConfig error : ${e.localizedMessage}"
                )
                // Network failures are handled like HTTP errors: defaults are written and the
                // callback still runs.
                updateReportConfigCache(buildDefaultReportConfig())
                callback.onReportConfigCacheReady(loadReportConfigCache())
            }
        })
    }

    /**
     * Parses the stored JSON. When fromJson yields null, the default cache is built, persisted and
     * returned, so callers always get a non-null value.
     */
    private fun loadReportConfigCache(): ReportConfigCache {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d("PrivateReportConfig", "getReportConfigCache reportConfigCache : $reportConfigCache")
        val reportConfigCacheNotNull: ReportConfigCache = reportConfigCache ?: run {
            val reportConfigCacheNotNull = buildDefaultReportConfigCache()
            reportConfigCacheString = reportConfigCacheNotNull.toJson()
            reportConfigCacheNotNull
        }
        FLog.d(
            "PrivateReportConfig",
            "getReportConfigCache reportConfigCacheString : $reportConfigCacheString"
        )
        return reportConfigCacheNotNull
    }

    /**
     * Merges field by field: a non-null server value wins, otherwise the cached one is kept. For
     * example, reportInterval 43200 seconds becomes 43,200,000 ms, and reportMsgSizeThreshold 10
     * becomes 10,240 bytes. cacheTime is set to the current time. A null reportConfig leaves the
     * cache untouched.
     */
    fun updateReportConfigCache(reportConfig: ReportConfig?) {
        FLog.d("PrivateReportConfig", "updateReportConfigCache reportConfig : $reportConfig")
        reportConfig ?: return
        val reportConfigCache = loadReportConfigCache()
        val reportConfigCacheString = ReportConfigCache(
            reportConfig.reportable ?: reportConfigCache.reportable,
            reportConfig.reportCountThreshold ?: reportConfigCache.reportCountThreshold,
            reportConfig.reportInterval?.times(1000) ?: reportConfigCache.reportInterval,
            reportConfig.reportMsgSizeThreshold?.times(1024)
                ?: reportConfigCache.reportMsgSizeThreshold,
            reportConfig.reportMsgTypes?.let { it.toList() }
                ?: reportConfigCache.reportMsgTypes,
            System.currentTimeMillis()
        ).toJson()
        FLog.d(
            "PrivateReportConfig",
            "updateReportConfigCache reportConfigCacheString : $reportConfigCacheString"
        )
        // "this." is required because the local val of the same name shadows the property.
        this.reportConfigCacheString = reportConfigCacheString
    }

    /**
     * Already in stored units: 12 hours as 43,200,000 ms, and 10,240 bytes. A cacheTime of -1
     * makes the age check treat this entry as older than 24 hours, so checkReportConfigCache still
     * fetches.
     */
    private fun buildDefaultReportConfigCache(): ReportConfigCache =
        ReportConfigCache(
            true, 100,
            12 * 60 * 60 * 1000,
            10240,
            listOf("applet_start"),
            -1
        )

    /**
     * In server units, seconds and kilobytes. After the conversions in updateReportConfigCache it
     * equals the default cache values.
     */
    private fun buildDefaultReportConfig(): ReportConfig =
        ReportConfig(
            true, 100, 12 * 60 * 60,
            10, listOf("applet_start")
        )

    /**
     * Fetches when nothing parses from the store or the entry is more than 86,400,000 ms (24
     * hours) old. Otherwise the callback runs synchronously on the caller's thread with the cached
     * value. A clock set backwards gives a negative age, which counts as fresh.
     */
    fun checkReportConfigCache(callback: ReportConfigCallback) {
        val configCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d("PrivateReportConfig", "checkReportConfigCache reportConfigCache : ${configCache}")
        if (configCache == null) {
            fetchReportConfig(callback)
            return
        }
        val cacheTime = configCache.cacheTime
        val currentTime = System.currentTimeMillis()
        if (currentTime - cacheTime > 24 * 60 * 60 * 1000) {
            fetchReportConfig(callback)
        } else {
            callback.onReportConfigCacheReady(configCache)
        }
    }

    companion object {

    }

    /**
     * Being a fun interface, it can be passed as a lambda.
     */
    fun interface ReportConfigCallback {
        fun onReportConfigCacheReady(reportConfigCache: ReportConfigCache)
    }

}
