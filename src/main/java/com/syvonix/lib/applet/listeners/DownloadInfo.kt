/*
 * Holds a download URL with its optional ETag, compared by value.
 */
package com.syvonix.lib.applet.listeners

data class DownloadInfo(val url: String,
                        val eTag: String?) {

    override fun toString(): String {
        return "TbsCoreDownloadInfoCache(url=$url, eTag=$eTag)"
    }
}
