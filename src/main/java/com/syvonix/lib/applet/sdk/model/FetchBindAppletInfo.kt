package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchBindAppletInfo(
        val miniAppId: String,
        val name: String,
        val appClass: String,
        @SerializedName("displayStatus")
        private var rawDisplayStatus: Int,
        val desc: String,
        val detailDesc: String,
        var logo: String,
        val isForbidden: Boolean
) {
    // Maps the raw status value to the AppletStatus with the same ordinal.
    fun getDisplayStatus(): AppletStatus? {
        AppletStatus.values().forEach {
            // Null when rawDisplayStatus matches no ordinal, for example when it is negative or not
            // below values().size.
            if (it.ordinal == rawDisplayStatus) {
                return it
            }
        }
        return null
    }

    var apiServer: String = ""
        private set

    // Stores the server without a trailing slash and prefixes it to a relative logo path.
    internal fun setApiServer(value: String) {
        apiServer = if (value.endsWith("/")) value.substring(0, value.length - 1) else value
        if (!logo.contains("http")) {
            logo = "$apiServer$logo"
        }
    }
}
