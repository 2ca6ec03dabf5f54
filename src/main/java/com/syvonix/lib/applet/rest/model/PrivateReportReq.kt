package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.network.signParams
import java.util.UUID

/** The device a private report comes from. */
data class PrivateReportExp(val deviceId: String)

/** Body of a private (APM) report: the record of events and the device, signed. */
data class PrivateReportReq(val record: PrivateReportRecord, val exp: PrivateReportExp) : BaseReq() {
    override fun generateSign(key: String, secret: String) {
        sign = signParams(key, secret, "timestamp=$timestamp", "uuid=$uuid")
    }

    /** A resent report is a new request: a new id and time, signed again. */
    fun resetData(key: String, secret: String) {
        uuid = UUID.randomUUID().toString()
        timestamp = System.currentTimeMillis()
        generateSign(key, secret)
    }
}
