package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.signParams

/** Body of the user's answers to an applet's message templates, signed. */
data class AppletTemplateAuthReq(
    val miniProgramId: String,
    val encryptedUserId: String,
    val type: Int,
    val list: List<TemplateReportAuthInfo>
) : BaseReq() {
    override fun generateSign(key: String, secret: String) {
        sign = signParams(key, secret, "miniProgramId=$miniProgramId", "timestamp=$timestamp", "uuid=$uuid")
    }
}
