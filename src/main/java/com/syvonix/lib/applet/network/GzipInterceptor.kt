/*
 * Compresses request bodies with gzip when the request already carries a Content-Encoding: gzip
 * header, and leaves every other request unchanged. The original body is wrapped in a streaming
 * gzip body and then written once into an in-memory buffer. As a result, the body sent has a known
 * length and can be written again on retries.
 */
package com.syvonix.lib.applet.network

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

class GzipInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var originRequest = chain.request()
        // Only requests marked with Content-Encoding: gzip get their body compressed
        if (originRequest.body() == null
            || GZIP != originRequest.header("Content-Encoding")
        ) {
            return chain.proceed(originRequest)
        }

        // The header is kept as is, since it already names the new encoding, and the HTTP method
        // is preserved.
        originRequest = originRequest.newBuilder().method(
            originRequest.method(),
            bufferBody(gzipBody(originRequest.body()!!))
        ).build()

        return chain.proceed(originRequest)
    }

    private fun bufferBody(body: RequestBody): RequestBody {
        val buffer = Buffer()
        body.writeTo(buffer)
        return BufferedRequestBody(body, buffer)
    }

    private fun gzipBody(body: RequestBody): RequestBody {
        return GzipRequestBody(body)
    }

    private class BufferedRequestBody(
        private val delegate: RequestBody,
        private val buffer: Buffer
    ) : RequestBody() {

        override fun contentType(): MediaType? {
            return delegate.contentType()
        }

        override fun contentLength(): Long {
            return buffer.size()
        }

        override fun writeTo(sink: BufferedSink) {
            // Writing a snapshot leaves the buffer intact, so each writeTo call sends the same
            // bytes.
            val bodySnapshot = buffer.snapshot()
            sink.write(bodySnapshot)
        }
    }

    private class GzipRequestBody(private val mDelegate: RequestBody?) : RequestBody() {
        override fun contentType(): MediaType? {
            return mDelegate?.contentType()
        }

        override fun contentLength(): Long {
            // The length is unknown until compression finishes, which is why the interceptor
            // buffers the output.
            return -1
        }

        override fun writeTo(sink: BufferedSink) {
            val gzipSink = Okio.buffer(GzipSink(sink))
            mDelegate?.writeTo(gzipSink)
            // Closing the gzip sink writes the gzip trailer and also closes the sink passed in.
            gzipSink.close()
        }
    }

    companion object {
        private val GZIP = "gzip"
    }

}
