/*
 * Sends a single report of host app and device details, at most once in any seven days.
 * scheduleReport checks the stored time of the last upload. It then waits a random 2 to 10
 * seconds, and then for the looper to go idle, before building and uploading the record. upload
 * signs the JSON body with digests from the SDK core manager, saves the new report time and
 * enqueues the request. The response is handled by ReportResponseCallback.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import android.os.Looper
import android.os.MessageQueue
import com.syvonix.obvinex.sdkcore.manager.ObviNexSDKCoreManager
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import com.syvonix.lib.applet.modules.common.DeviceInfoProvider
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PreferenceUtils
import com.syvonix.lib.applet.utils.SdkUtils
import java.util.Locale
import java.util.UUID

internal class CommonReporter(private val application: Application) {

    /**
     * Read and written through the PreferenceUtils delegate under the key lastCommonReportTime,
     * with 0 as the default before any report.
     */
    private var lastReportTime: Long by PreferenceUtils(application, "lastCommonReportTime", 0L)

    private val deviceManager by lazy {
        DeviceInfoProvider(application)
    }

    private val mediaTypeJson by lazy {
        MediaType.get("application/json; charset=utf-8")
    }

    fun scheduleReport() {
        // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, one week, which fits in an Int. A stored
        // value of 0 skips the check, so the first call always schedules a report.
        if (lastReportTime > 0 && System.currentTimeMillis() - lastReportTime < 7 * 24 * 60 * 60 * 1000) {
            return
        }
        // The range 2..10 is inclusive, giving a delay of 2000 to 10000 ms in whole seconds.
        val delay = (2..10).random() * 1000L
        MainThreadHandler.getHandler().postDelayed({
            // Called inside the posted task, so the idle handler goes on the queue of the looper
            // running that task. The work then waits until that queue has nothing pending.
            Looper.myQueue().addIdleHandler(object : MessageQueue.IdleHandler {
                override fun queueIdle(): Boolean {
                    this@CommonReporter.runAsync {
                        val record = buildRecord()
                        upload(record)
                    }
                    // Returning false removes the idle handler after its first call, so each
                    // schedule produces one report.
                    return false
                }
            })
        }, delay)
    }

    /**
     * Packs the host package name, version name and version code, a fixed version string, the
     * device id, OS name and release, brand, model, and window size written as height*width, such
     * as 2340*1080.
     */
    private fun buildRecord(): CommonReportRecord {
        return CommonReportRecord(
                CommonAppInfo(
                        application.packageName.nullToEmpty(),
                        AppInfoUtils.getVersionName(application).nullToEmpty(),
                        AppInfoUtils.getHostVersionCode(application).nullToEmpty(),
                        "2.50.1"
                ),
                DeviceInfo(
                        deviceManager.getDeviceId(),
                        "Android",
                        android.os.Build.VERSION.RELEASE,
                        android.os.Build.BRAND,
                        android.os.Build.MODEL,
                        "${application.windowHeight()}*${application.windowWidth()}"
                ),
                System.currentTimeMillis()
        )
    }

    private fun upload(record: CommonReportRecord) {
        // If the marked string does not decode, upload returns before sending and before updating
        // lastReportTime.
        val prefix = "[Obfu]->aHR0cHM6Ly9hcG0uZmluY2xpcC5jb20=".decodeMarkedString() ?: return
        val body = gSon.toJson(record)
        val sm3: ObviNexSDKCoreManager = SdkUtils.getSdkCoreManager()
        // apiKey is the uppercase digest of the JSON body, so it changes with every record. The
        // sign then covers nonce, timestamp and apiKey in this fixed order.
        val apiKey = sm3.messageDigestBySM(body).uppercase(Locale.getDefault())
        val nonce = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        val sign = sm3.messageDigestBySM("nonce=$nonce&timestamp=$timestamp&apiKey=$apiKey").uppercase(Locale.getDefault())
        // The query carries only nonce, timestamp and sign. apiKey itself is not sent, only the
        // sign derived from it.
        val url = StringBuilder(prefix)
                .append("/api/v1/teamwork/data/common/collect")
                .append("?nonce=").append(nonce)
                .append("&timestamp=").append(timestamp)
                .append("&sign=").append(sign)

        val request = Request.Builder()
                .url(url.toString())
                .post(RequestBody.create(mediaTypeJson, gSon.toJson(record)))
                .build()

        // Saved before the call is enqueued, so a request that later fails still holds off the
        // next report for a week.
        lastReportTime = System.currentTimeMillis()

        FinHttpManager.instance.getOkhttpClient().newCall(request).enqueue(ReportResponseCallback())
    }

    /**
     * Removes every occurrence of the marker and Base64-decodes the rest. A string without the
     * marker gives null. String(byteArray) uses the platform default charset.
     */
    private fun String.decodeMarkedString(): String? {
        val prefix = "[Obfu]->"
        if (startsWith(prefix)) {
            val byteArray = android.util.Base64.decode(replace(prefix, ""), android.util.Base64.DEFAULT)
            return String(byteArray)
        }
        return null
    }

}
