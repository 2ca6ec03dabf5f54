/*
 * Holds one message template parsed by Gson and derives authResult from it. An enableStatus of 2
 * yields "ban" and an existing "filter" is kept. Otherwise the channels decide, and no decision
 * yields an empty string.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class TemplateInfo(
        @SerializedName("messageTemplateId")
        val messageTemplateId: String,
        @SerializedName("title")
        val title: String,
        @SerializedName("authorizationType")
        var authorizationType: Int,
        @SerializedName("subscribeType")
        val subscribeType: Int,
        @SerializedName("enableStatus")
        val enableStatus: Int,
        @SerializedName("channels")
        val channels: List<TemplateChannelInfo>
) {

    /**
     * Declared in the body, so it is excluded from equals, hashCode, copy and toString.
     */
    var authResult: String = ""
    var authTipText: String = ""

    fun updateAuthResult() {
        if (enableStatus == 2) {
            authResult = "ban"
        } else if (authResult == "filter") {
            // a filtered result is kept as it is
        } else if (channels.isEmpty()) {
            authResult = ""
        } else {
            // Acceptance wins over rejection: channel statuses [2, 1] give "accept", because this
            // loop scans every channel first.
            for (channel in channels) {
                if (channel.channelStatus == 1) {
                    authResult = "accept"
                    return
                }
            }
            for (channel in channels) {
                if (channel.channelStatus == 2) {
                    authResult = "reject"
                    return
                }
            }
            authResult = ""
        }
    }
}
