/*
 * Records analytics events sent by applet JS: apis lists three event names and invoke dispatches
 * each to a private handler. reportApmMonitor and reportEvent validate params and default the
 * timestamp. They then pass app metadata from host.finAppInfo plus host.finStoreConfig.apiServer
 * to eventRecorder in DEFAULT report mode, then call onSuccess. reportInternalEvent updates the
 * page manager for offline web applets and tags param with a start type. Every validation failure
 * calls callback.onFail() with no message.
 */
package com.syvonix.lib.applet.api.applet

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.getPathWithoutQuery
import com.syvonix.lib.applet.modules.ext.removeHtmlSuffix
import com.syvonix.lib.applet.report.ReportEventStore
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import org.json.JSONObject

class EventReportApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        const val REPORT_APM_MONITOR = "reportApmMonitor"
        const val REPORT_EVENT = "reportEvent"
        const val REPORT_INTERNAL_EVENT = "reportInternalEvent"
    }

    private fun reportApmMonitor(param: JSONObject?, callback: ICallback) {
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val eventType = param!!.optString("eventType")
        // optString returns an empty string for a missing key, so absent and whitespace-only
        // values both fail here.
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // Only "ErrorType" records anything; any other non-blank eventType skips recording yet
        // still reaches onSuccess below.
        when (eventType) {
            "ErrorType" -> {
                val eventName = param.optString("eventName")
                if (eventName.isNullOrBlank()) {
                    callback.onFail()
                    return
                }

                // optLong yields 0 for a missing or non-numeric value; anything below 1, such as 0
                // or -5, is replaced by the current time in milliseconds.
                var timestamp = param.optLong("timestamp")
                if (timestamp < 1) {
                    timestamp = System.currentTimeMillis()
                }

                // optJSONObject returns the object held inside param, so the path and net_name
                // added below also appear in the caller's param.
                val payload = param.optJSONObject("payload") ?: JSONObject()
                val finAppInfo = host.finAppInfo
                host.currentPage?.url?.let {
                    payload.put("path", it.getPathWithoutQuery().removeHtmlSuffix())
                }
                val net_name = NetworkUtils.getNetworkType(context)
                // A null network type is reported as "none"; any other name is lowercased, so
                // "WIFI" becomes "wifi".
                val netName = if (net_name == null) "none" else net_name.lowercase()
                payload.put("net_name", netName)

                // Stored under the fixed category "js_error" with eventName as the name; a null
                // appId is sent as an empty string.
                eventRecorder.recordApmMonitor(
                        finAppInfo.appId ?: "",
                        finAppInfo.appVersion,
                        finAppInfo.sequence,
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion,
                        finAppInfo.groupId,
                        host.finStoreConfig.apiServer,
                        "js_error",
                        eventName,
                        timestamp,
                        payload.toString() ?: "",
                        finAppInfo.from,
                        ReportEventStore.ReportMode.DEFAULT
                )
            }
            else -> {
            }
        }
        callback.onSuccess(null)
    }

    private fun reportEvent(param: JSONObject?, callback: ICallback) {
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val eventId = param!!.optString("eventId")
        if (eventId.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // event_name is set from eventId, overwriting any value the caller placed in data.
        val data = param.optJSONObject("data") ?: JSONObject()
        data.put("event_name", eventId)

        // Unlike reportApmMonitor, the timestamp is read from data, not from the top level of
        // param; 0 or less becomes the current time.
        var timestamp = data.optLong("timestamp")
        if (timestamp < 1) {
            timestamp = System.currentTimeMillis()
        }

        val finAppInfo = host.finAppInfo
        eventRecorder.recordCustomData(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion,
                finAppInfo.sequence,
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion,
                finAppInfo.groupId,
                host.finStoreConfig.apiServer,
                timestamp,
                data.toString(),
                finAppInfo.from,
                ReportEventStore.ReportMode.DEFAULT
        )
        callback.onSuccess(null)
    }

    private fun reportInternalEvent(param: JSONObject?, callback: ICallback) {
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val eventId = param!!.optString("eventId")
        if (eventId.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val finAppInfo = host.finAppInfo
        // For offline web applets only: a non-blank pagePath goes to the page manager's
        // sourcePath, a non-blank pageId goes to its pagePath, and a page_show event restarts
        // loadStartTime.
        if (finAppInfo.isOfflineWeb) {
            val pagePath = param.optString("pagePath")
            val pageId = param.optString("pageId")
            if (pagePath.isNotBlank()) {
                (host as AppHost).pageManager?.sourcePath = pagePath
            }

            if (pageId.isNotBlank()) {
                (host as AppHost).pageManager?.pagePath = pageId
            }

            if ("page_show" == eventId) {
                (host as AppHost).pageManager?.loadStartTime = System.currentTimeMillis()
            }
        }
        // startType is written into param itself, replacing any value the caller sent.
        if (host.isHotStart()) {
            param.put("startType", "hot_start")
        } else {
            param.put("startType", "cold_start")
        }
        // appId must be non-null here, or the !! throws.
        // The SDK's tool manager (FinAppClient.appletToolManager, an IAppletToolManager that no file
        // implements) takes the event; that waits, commented.
        // FinAppClient.appletToolManager.reportInternalEvent(finAppInfo.appId!!, eventId, param, finAppInfo)
    }


    override fun apis(): Array<String> {
        return arrayOf(REPORT_APM_MONITOR, REPORT_EVENT, REPORT_INTERNAL_EVENT)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An event name outside the three constants matches no branch and the callback is never
        // called.
        when (event) {
            REPORT_INTERNAL_EVENT -> reportInternalEvent(param, callback)
            REPORT_EVENT -> reportEvent(param, callback)
            REPORT_APM_MONITOR -> reportApmMonitor(param, callback)
        }
    }


}
