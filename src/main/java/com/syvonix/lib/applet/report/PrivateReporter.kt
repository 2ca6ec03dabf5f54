/*
 * Sends SDK event records to the API server set in the store config. Events arrive through the
 * recorder callbacks; `dispatch` starts a batch check that reads up to 300 stored events for this
 * server and reports them when enough have piled up or enough time has passed, while
 * `dispatchWithCallback` sends one large event by itself at once. Both paths build a signed
 * request from app info, device info and the events. If the cached report config allows reporting,
 * a task is posted to the main handler with a random delay, and the HTTP call then runs on a
 * single-thread pool. A success replaces the cached report config, and a failure waits 30 seconds
 * and retries once; the persisted last report time is shared by the checks and the batch sender.
 */
package com.syvonix.lib.applet.report

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.ReportEvent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.common.DeviceInfoProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.modules.report.model.toEvent
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PreferenceUtils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Receives events only after register() adds it to the shared eventRecorder. Every callback drops
 * events whose apiUrl differs from this store's apiServer, so one instance serves exactly one
 * server.
 */
class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val storeManager: FinStore
) : SdkEventRecorder.EventCallback {

    /**
     * The preference key starts with apiServer, so each server keeps its own last report time; the
     * default 0 means nothing has been stored yet.
     */
    private val lastReportTimeCache =
        PreferenceUtils(application, "${storeManager.getFinStoreConfig().apiServer}_lastReportTime", 0L)

    /**
     * Reads and writes go through the preference delegate, so the value survives process restarts.
     */
    private var lastReportTime: Long by lastReportTimeCache

    private val finStoreConfig: FinStoreConfig by lazy { storeManager.getFinStoreConfig() }
    private val deviceManager: DeviceInfoProvider by lazy { DeviceInfoProvider(application) }
    /**
     * A single worker thread, so the tasks' network sends and retry checks run one after another.
     */
    private val threadPool: ExecutorService by lazy { Executors.newScheduledThreadPool(1) }
    private val reportConfigManager by lazy { ReportConfigRepository(application, storeManager) }

    /**
     * Passed unchanged with every request; it is "gzip" only when the app config enables APM data
     * compression.
     */
    private val compression: String =
        if (finAppConfig.isEnableApmDataCompression) "gzip" else ""

    init {
        // On a first run the stored time is 0, so it becomes now. The first batch then waits a
        // full reportInterval unless the count threshold is reached sooner.
        if (lastReportTime == 0L) {
            setLastReportTime(System.currentTimeMillis())
        }
    }

    /**
     * Built fresh for each request; null app name, package or version become empty strings.
     */
    private fun buildAppInfo() = AppInfo(
        AppInfoUtils.getAppName(application).nullToEmpty(),
        application.packageName.nullToEmpty(),
        AppInfoUtils.getVersionName(application).nullToEmpty(),
        finStoreConfig.sdkKey,
        "2.50.1", finStoreConfig.fingerprint
    )

    /**
     * The screen size is sent as height*width, e.g. a 2400 by 1080 window gives "2400*1080".
     */
    @SuppressLint("HardwareIds")
    private fun buildDeviceInfo() = DeviceInfo(
        deviceManager.getDeviceId(), "Android", Build.VERSION.RELEASE,
        Build.BRAND, Build.MODEL, "${application.windowHeight()}*${application.windowWidth()}"
    )

    /**
     * The event only selects the server; the batch check reads what to send back from the
     * recorder.
     */
    override fun dispatch(event: ReportEvent) {
        if (event.apiUrl != finStoreConfig.apiServer) return
        checkReportEvents()
    }

    /**
     * Answers true only when this event was sent by itself right away, and false for other servers
     * or small events. For example, with reportMsgSizeThreshold 1024, an event whose JSON is 1500
     * bytes is sent and reports true, while one of exactly 1024 bytes reports false.
     */
    override fun dispatchWithCallback(event: ReportEvent, function: (Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            function.invoke(false)
            return
        }

        val eventInfo = event.toEvent()
        val appInfo = buildAppInfo()
        val deviceInfo = buildDeviceInfo()
        val eventsInfo = listOf(eventInfo)
        val recordInfo = PrivateReportRecord(
            appInfo, deviceInfo,
            eventsInfo, System.currentTimeMillis(), finAppConfig.apmExtendInfo ?: emptyMap()
        )
        val expInfo = PrivateReportExp(deviceManager.getDeviceId())
        // Signed with the SDK secret and crypt type before the config check decides whether it is
        // sent at all.
        val record = PrivateReportReq(recordInfo, expInfo).apply {
            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        }

        reportConfigManager.checkReportConfigCache { reportConfigCache ->
            val reqSize = gSon.toJson(eventInfo)?.toByteArray()?.size.orZero()
            FLog.d(TAG, "onCheckSingleReport reqSize : $reqSize, event : $event, reportConfigCache : $reportConfigCache")
            if (reqSize > reportConfigCache.reportMsgSizeThreshold) {
                sendSingleReport(record)
                function.invoke(true)
            } else {
                function.invoke(false)
            }
        }
    }

    override fun acceptsEvent(event: ReportEvent): Boolean =
        event.apiUrl == finStoreConfig.apiServer

    /**
     * Reports whether the cached config lists this event's type in reportMsgTypes; events for
     * other servers get false without consulting the config.
     */
    override fun handleEvent(event: ReportEvent, function: (Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            function.invoke(false)
            return
        }
        reportConfigManager.checkReportConfigCache { reportConfigCache ->
            val eventType = event.type
            val reportMsgTypes = reportConfigCache.reportMsgTypes
            FLog.d(TAG, "onCheckEventType ${eventType}, $reportMsgTypes")
            function.invoke(eventType in reportMsgTypes)
        }
    }

    /**
     * Must be called before events are delivered here.
     */
    fun register() {
        eventRecorder.insert(this)
    }

    fun checkReportEvents() {
        FLog.d(
            TAG, "checkReport events lastReportTime : $lastReportTime" +
                    "   currentThread = ${Thread.currentThread().name}"
        )

        // Reads at most 300 records for this server, so one batch never holds more than 300
        // events.
        val eventRecords = eventRecorder.queryEvents(finStoreConfig.apiServer, 300)
        val size = eventRecords?.size
        FLog.d(TAG, "checkReport events : size=$size, $eventRecords")
        // Nothing to send when the query returns null or an empty list.
        if (eventRecords.isNullOrEmpty() || size == null || size < 1) return

        reportConfigManager.checkReportConfigCache { reportConfigCache ->
            FLog.d(TAG, "checkReport reportConfigCache : $reportConfigCache")
            // Count trigger: with reportCountThreshold 50, a batch of 60 is sent at once whatever
            // the time since the last report.
            if (size >= reportConfigCache.reportCountThreshold) {
                reportRecords(eventRecords, eventRecords.map { it.toEvent() })
            } else {
                FLog.d(TAG, "checkReport lastReportTime : $lastReportTime")
                if (lastReportTime > 0) {
                    // Time trigger: with reportInterval 60000, a last report 70 seconds ago gives
                    // 70000 ≥ 60000 and the batch is sent; after 30 seconds it waits for a later
                    // dispatch.
                    val interval = System.currentTimeMillis() - lastReportTime
                    FLog.d(TAG, "checkReport interval : $interval")
                    if (interval >= reportConfigCache.reportInterval) {
                        reportRecords(eventRecords, eventRecords.map { it.toEvent() })
                    } else {
                        FLog.d(TAG, "checkReport interval : $interval, ${reportConfigCache.reportInterval}")
                    }
                } else {
                    // A non-positive stored time means no usable last report, so the batch is sent
                    // without checking the interval.
                    reportRecords(eventRecords, eventRecords.map { it.toEvent() })
                }
            }
        }
    }

    /**
     * Gives the JVM method a name distinct from the one generated for the delegated property's
     * setter.
     */
    @JvmName("updateLastReportTime")
    private fun setLastReportTime(time: Long) {
        lastReportTime = time
    }

    /**
     * Wraps the events with fresh app and device info and the current time as the record
     * timestamp; extend info falls back to an empty map.
     */
    private fun reportRecords(eventRecords: List<ReportEvent>, eventsInfo: List<Event<Any>>) {
        val appInfo = buildAppInfo()
        val deviceInfo = buildDeviceInfo()
        val recordInfo = PrivateReportRecord(
            appInfo, deviceInfo,
            eventsInfo, System.currentTimeMillis(), finAppConfig.apmExtendInfo ?: emptyMap()
        )
        reportRecord(eventRecords, recordInfo)
    }

    @SuppressLint("CheckResult")
    private fun reportRecord(eventRecords: List<ReportEvent>, recordInfo: PrivateReportRecord) {
        FLog.d(TAG, "report : $recordInfo")
        val expInfo = PrivateReportExp(deviceManager.getDeviceId())
        val report = PrivateReportReq(recordInfo, expInfo).apply {
            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        }
        sendReport(eventRecords, report)
    }


    private fun logReportTime() {
        FLog.d(TAG, "report lastReportTime : ${lastReportTime}")
    }

    @SuppressLint("StaticFieldLeak")
    private fun sendReport(eventRecords: List<ReportEvent>, report: PrivateReportReq) {
        // The time is advanced and the records passed to saveEvents before the config check and
        // before any response. A batch therefore counts as reported even when reporting is
        // disabled or the request fails.
        setLastReportTime(System.currentTimeMillis())
        eventRecorder.saveEvents(finStoreConfig.apiServer, eventRecords)
        val reportTask = ScheduledReportTask(report)
        reportConfigManager.checkReportConfigCache { reportConfigCache ->
            if (reportConfigCache.reportable) {
                reportTask.schedule()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun sendSingleReport(report: PrivateReportReq) {
        val reportTask = SingleReportTask(report)
        reportConfigManager.checkReportConfigCache { reportConfigCache ->
            if (reportConfigCache.reportable) {
                reportTask.schedule()
            }
        }
    }

    /**
     * Holds one request and its own retry counter, so each batch retries independently.
     */
    private inner class ScheduledReportTask(private val req: PrivateReportReq) {
        private var retry = 0

        // 0-10秒均匀分布调用上报
        fun schedule() {
            // The delay is uniform over 0 to 10000 ms inclusive.
            val delay = (0L..10000L).random()
            FLog.d(TAG, "report delay : $delay")
            // The main handler only times the delay; the network call itself is started on the
            // pool thread.
            MainThreadHandler.getHandler().postDelayed({
                threadPool.execute { sendRequest() }
            }, delay)
        }

        /**
         * The first failure, with retry at 0, refreshes the request with the current secret and
         * crypt type and schedules it again. The counter then becomes 1, so any later failure only
         * logs, which gives at most two attempts per task.
         */
        private fun retryCheck() {
            if (retry <= 0) {
                FLog.d(TAG, "report onRetry")
                req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                schedule()
                retry++
            } else {
                logReportTime()
            }
        }

        private fun sendRequest() {
            FLog.d(TAG, "server : ${finStoreConfig.apiServer}\r\nreq : $req")
            // The store config is serialized to JSON and sent alongside the request body.
            val finAppConfigStr = gSon.toJson(finStoreConfig)
            ApiClientProvider.getApi()
                .privateReport(finAppConfigStr, req, compression)
                .enqueue(object : Callback<ApiResponse<ReportConfig>> {
                    // Transport failures and error responses follow the same 30-second path to
                    // retryCheck.
                    override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FLog.e(TAG, "report error : ${t.localizedMessage}")
                        MainThreadHandler.getHandler().postDelayed({
                            threadPool.execute { retryCheck() } // 失败间隔30秒
                        }, 30 * 1000L)
                    }

                    override fun onResponse(
                        call: Call<ApiResponse<ReportConfig>>,
                        response: Response<ApiResponse<ReportConfig>>
                    ) {
                        if (response.isSuccessful) {
                            val result = response.body() as ApiResponse<ReportConfig?>
                            FLog.d(TAG, "report success")
                            // The server's reply replaces the cached report config, which changes
                            // thresholds, types and reportable for later checks.
                            reportConfigManager.updateReportConfigCache(result.data)
                            logReportTime()
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            // The server's error message is preferred, and the raw body error is
                            // used only when that message is blank.
                            val errMsg =
                                if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg
                            FLog.e(TAG, "report error : ${Throwable(errMsg).localizedMessage}")
                            MainThreadHandler.getHandler().postDelayed({
                                threadPool.execute { retryCheck() } // 失败间隔30秒
                            }, 30 * 1000L)
                        }
                    }
                })
        }
    }

    /**
     * Same send and retry flow as ScheduledReportTask for one oversized event; an exhausted retry
     * is silent and a success does not log the report time.
     */
    private inner class SingleReportTask(private val req: PrivateReportReq) {
        private var retry = 0

        fun schedule() {
            val delay = (0L..10000L).random()
            FLog.d(TAG, "singleReport delay : $delay")
            MainThreadHandler.getHandler().postDelayed({
                threadPool.execute { sendRequest() }
            }, delay)
        }

        private fun retryCheck() {
            if (retry <= 0) {
                FLog.d(TAG, "singleReport onRetry")
                req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                schedule()
                retry++
            }
        }

        private fun sendRequest() {
            val finAppConfigStr = gSon.toJson(finStoreConfig)
            ApiClientProvider.getApi()
                .privateReport(finAppConfigStr, req, compression)
                .enqueue(object : Callback<ApiResponse<ReportConfig>> {
                    override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FLog.e(TAG, "singleReport error : ${t.localizedMessage}")
                        MainThreadHandler.getHandler().postDelayed({
                            threadPool.execute { retryCheck() } // 失败间隔30秒
                        }, 30 * 1000L)
                    }

                    override fun onResponse(
                        call: Call<ApiResponse<ReportConfig>>,
                        response: Response<ApiResponse<ReportConfig>>
                    ) {
                        if (response.isSuccessful) {
                            val result = response.body() as ApiResponse<ReportConfig?>
                            FLog.d(TAG, "singleReport success $req")
                            reportConfigManager.updateReportConfigCache(result.data)
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val errMsg =
                                if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg
                            FLog.e(TAG, "singleReport error : ${Throwable(errMsg).localizedMessage}")
                            MainThreadHandler.getHandler().postDelayed({
                                threadPool.execute { retryCheck() } // 失败间隔30秒
                            }, 30 * 1000L)
                        }
                    }
                })
        }
    }

    companion object {
        private const val TAG = "PrivateReporter"
    }
}
