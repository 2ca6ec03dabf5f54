package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * The Referer that an applet's own web requests carry: the applet (its id and version) on its
 * store's server. Empty when the applet or its store is not known.
 */
object RefererUtils {

    @JvmStatic
    fun getReferer(info: FinAppInfo?): String {
        val server = info?.finStoreConfig?.apiServer?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return ""
        val appId = info.appId ?: return ""
        return "$server/$appId/${info.appVersion.orEmpty()}"
    }
}
