package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import java.io.File

/**
 * The applet's temp files as the JS side reaches them: a file of the temp folder, and its
 * "finfile://temp/" address with the query that tells the reader which part to take (written from
 * its callers, the frame recorders).
 */
object FinFileResourceUtil {

    /** A file of the applet's temp folder (not created). */
    @JvmStatic
    fun getTempFinFile(context: Context, config: AppConfig, name: String): File =
        File(AppletTempDirProvider.createByAppConfig(context, config).dirForWrite, name)

    /** The temp file's "finfile://temp/<name>" address with [params] as its query. */
    @JvmStatic
    fun createTempUrl(file: File, vararg params: Pair<String, String>): String =
        Uri.parse("finfile://temp/${file.name}").buildUpon().apply {
            params.forEach { appendQueryParameter(it.first, it.second) }
        }.build().toString()
}
