package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.signParams

/** One key/value of [AppletInfoReq.ext]: the user the applet is asked for ("userId" or "encryptedUserId"). */
data class AppletInfoReqExt(val key: String, val value: String?)

/** Body of the applet-info request by user. */
data class AppletInfoReq(
    val apiServer: String,
    val appId: String,
    val params: List<AppletInfoReqExt>,
    val ext: List<AppletInfoReqExt>,
    val envVersion: String
) : BaseReq() {
    override fun generateSign(key: String, secret: String) {
        sign = signParams(key, secret, "appId=$appId", "envVersion=$envVersion", "timestamp=$timestamp", "uuid=$uuid")
    }
}

/** Body of the request for one version of an applet, by sequence. */
data class AppletInfoVersionReq(val appId: String, val sequence: Int?, val userId: String?) : BaseReq() {
    override fun generateSign(key: String, secret: String) {
        sign = signParams(key, secret, "appId=$appId", "sequence=$sequence", "timestamp=$timestamp", "userId=$userId", "uuid=$uuid")
    }
}

/** Extra fields of a gray-version request. */
class Exp

/** Body of the gray-version request: the applet and the configs its rollout rules read. */
data class GrayAppletVersionReq(
    val appId: String,
    val grayConfigs: List<GrayAppletVersionConfig>,
    val exp: Exp
) : BaseReq() {
    override fun generateSign(key: String, secret: String) {
        sign = signParams(key, secret, "appId=$appId", "timestamp=$timestamp")
    }

    /** The encrypted variant also signs the request id. */
    fun generateSignV2(key: String, secret: String) {
        sign = signParams(key, secret, "appId=$appId", "timestamp=$timestamp", "uuid=$uuid")
    }
}

/** Body of a feedback submission. */
data class FeedbackReq(val appId: String, val content: String)

/** Report settings the store sends (seconds and KB; see ReportConfigRepository). */
data class ReportConfig(
    val reportable: Boolean?,
    val reportCountThreshold: Int?,
    val reportInterval: Int?,
    val reportMsgSizeThreshold: Int?,
    val reportMsgTypes: List<String>?
)
