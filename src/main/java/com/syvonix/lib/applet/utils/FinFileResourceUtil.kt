package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import java.io.File
import java.io.RandomAccessFile
import java.net.URLConnection
import java.util.zip.ZipFile

/**
 * The applet's temp files as the JS side reaches them: a file of the temp folder, and its
 * "finfile://temp/" address with the query that tells the reader which part to take, and that
 * reader for the web views (written from its callers, the frame recorders and the H5 page's client).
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

    /**
     * What a web view gets for a finfile:// URL: the applet's file, or the part its query names
     * (`offset`/`frameSize` or `skip`/`length`); for a zip entry's URL as readZipEntry answers it
     * (`https://<the zip's finfile path>?_type=finfile&path=<entry>&position=..&length=..`, -1 to
     * its end), that part of the entry. Null for another URL, or a file or entry that is not there.
     */
    @JvmStatic
    fun getFinFileResource(host: Host, url: String?): WebResourceResponse? {
        val uri = Uri.parse(url ?: return null)
        val zipped = url.startsWith("https://") && uri.getQueryParameter("_type") == "finfile"
        if (!zipped && !url.startsWith("finfile://")) return null
        val path = "finfile://" + url.substringAfter("://").substringBefore('?')
        val file = File(host.appConfig.getLocalFileAbsolutePath(host.activity, path))
        if (!file.isFile) return null
        val start = (uri.getQueryParameter("offset") ?: uri.getQueryParameter("skip") ?: uri.getQueryParameter("position"))?.toLongOrNull() ?: 0L
        val size = (uri.getQueryParameter("frameSize") ?: uri.getQueryParameter("length"))?.toLongOrNull()?.takeIf { it >= 0 }
        val bytes = if (zipped) {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry(uri.getQueryParameter("path")) ?: return null
                zip.getInputStream(entry).use { it.skip(start); it.readBytes() }.let { if (size == null) it else it.copyOf(minOf(size, it.size.toLong()).toInt()) }
            }
        } else RandomAccessFile(file, "r").use {
            it.seek(start)
            ByteArray(minOf(size ?: Long.MAX_VALUE, it.length() - start).toInt().coerceAtLeast(0)).also { b -> it.readFully(b) }
        }
        val mime = URLConnection.guessContentTypeFromName(uri.getQueryParameter("path") ?: file.name) ?: "application/octet-stream"
        return WebResourceResponse(mime, null, bytes.inputStream()).apply {
            responseHeaders = mapOf("Access-Control-Allow-Origin" to "*")
        }
    }
}
