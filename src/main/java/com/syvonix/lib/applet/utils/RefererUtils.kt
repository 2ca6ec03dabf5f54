package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * The Referer the applet's network calls carry: the applet's own address under its store,
 * `<apiServer>/<appId>/<appVersion>`; empty when the applet names no store.
 */
object RefererUtils {
    @JvmStatic
    fun getReferer(info: FinAppInfo?): String {
        val server = info?.finStoreConfig?.apiServer
        if (server.isNullOrEmpty() || info.appId.isNullOrEmpty()) return ""
        return "${server.trimEnd('/')}/${info.appId}/${info.appVersion.orEmpty()}"
    }
}
