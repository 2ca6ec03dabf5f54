/*
 * Wraps a request body so that every chunk sent through it passes a counting sink, which reports
 * the running total to a ProgressListener. Content type and length come from the wrapped body.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/** Upload progress: a request body that tells the listener of the bytes written as it is sent. */
class ProgressRequestBody(private val body: RequestBody, private val listener: ProgressListener) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val counting = Okio.buffer(object : ForwardingSink(sink) {
            var written = 0L
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // done turns true once written equals the total: a 1000-byte body sent as 600 then
                // 400 reports (600, 1000, false), then (1000, 1000, true). With an unknown length
                // of -1, done stays false.
                listener.onProgress(written, total, written == total)
            }
        })
        body.writeTo(counting)
        // Pushes the bytes still buffered in counting through the forwarding sink, so the last
        // progress call comes before writeTo returns.
        counting.flush()
    }
}
