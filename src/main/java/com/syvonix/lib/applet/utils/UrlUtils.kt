package com.syvonix.lib.applet.utils

import android.webkit.URLUtil

object UrlUtils {
    /** A file:// URL (a path on the device, not one of the applet's own). */
    fun isLocalFileUrl(url: String?): Boolean = URLUtil.isFileUrl(url)
}
