package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.modules.ext.isEncodedHttpUrl
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** The size in bytes of the file at this path (0 when there is none). */
fun String.fSize(): Long = File(this).length()

/** An http(s) address of a file, plain or URL-encoded. */
fun String.isHttpFile(): Boolean =
    startsWith("http://", true) || startsWith("https://", true) || isEncodedHttpUrl()

/** The plain address of an http file (an encoded one decoded). */
fun String.resolveHttpFileUrl(): String = if (isEncodedHttpUrl()) URLDecoder.decode(this, "UTF-8") else this

/**
 * Downloads the file at this address to [destination] and waits for it (the download runs on a
 * thread of its own: the main thread may not use the network); null when it can't be had.
 */
fun String.httpFileToDestination(destination: String): File? = runCatching {
    val call = OkHttpClient().newCall(Request.Builder().url(this).build())
    val download = FutureTask {
        call.execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) return@FutureTask null
            CommonFileUtils.writeToFile(body.byteStream(), destination)
            File(destination)
        }
    }
    Thread(download).start()
    try {
        download.get(60, TimeUnit.SECONDS)
    } finally {
        if (!download.isDone) {
            call.cancel()
            download.cancel(true)
        }
    }
}.getOrNull()
