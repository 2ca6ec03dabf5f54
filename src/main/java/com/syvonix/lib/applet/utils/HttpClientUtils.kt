package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import okhttp3.Response

object HttpClientUtils {
    /**
     * The extension (with its dot) a downloaded file is saved under: the URL's last path
     * segment's, else the one of the response's content type, else none.
     */
    @JvmStatic
    fun fileName(response: Response): String {
        val segment = response.request().url().pathSegments().lastOrNull().orEmpty()
        if (segment.contains('.')) return segment.substring(segment.lastIndexOf('.'))
        val type = response.body()?.contentType()?.let { "${it.type()}/${it.subtype()}" }
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
        return if (ext.isNullOrEmpty()) "" else ".$ext"
    }
}
