/*
 * Reports download progress. addProgressListener adds a network interceptor that swaps each
 * response body for one whose source counts bytes as they are read. That count goes to a
 * ProgressListener, and one listener serves every response of the built client.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/** Told of the bytes moved so far, of all there are (-1 when unknown), and when all are moved. */
interface ProgressListener {
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}

/** Download progress: the client's response bodies tell the listener as they are read. */
object ProgressUtils {
    @JvmStatic
    fun addProgressListener(builder: OkHttpClient.Builder, listener: ProgressListener): OkHttpClient.Builder =
        builder.addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // A response with no body is returned unchanged.
            val body = response.body() ?: return@addNetworkInterceptor response
            response.newBuilder().body(ProgressResponseBody(body, listener)).build()
        }

    private class ProgressResponseBody(private val body: ResponseBody, private val listener: ProgressListener) : ResponseBody() {
        /**
         * Built once, so each source() call returns the same counting source and the total stays
         * continuous across callers.
         */
        private val source: BufferedSource by lazy {
            Okio.buffer(object : ForwardingSource(body.source()) {
                var total = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    if (read >= 0) total += read
                    // Called on every read, the end included. The -1 at end of stream is not added
                    // and sets done: reads of 8192 then -1 report (8192, len, false), then (8192,
                    // len, true).
                    listener.onProgress(total, body.contentLength(), read < 0)
                    return read
                }
            })
        }

        override fun contentType(): MediaType? = body.contentType()
        override fun contentLength(): Long = body.contentLength()
        override fun source(): BufferedSource = source
    }
}
