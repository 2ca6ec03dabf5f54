package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer

/** Receives a response body piece by piece, as it comes. */
interface ChunkListener {
    fun onChunkReceived(bytes: ByteArray, bytesRead: Long, isLastChunk: Boolean)
}

/**
 * Chunked requests: the client's responses are read as they arrive and each piece goes to the
 * listener (the last call says so); the response then keeps an empty body of the same type.
 */
object ChunkUtil {
    private const val CHUNK_SIZE = 8192L

    @JvmStatic
    fun setChunkListener(builder: OkHttpClient.Builder, listener: ChunkListener): OkHttpClient.Builder =
        builder.addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            val body = response.body() ?: return@addNetworkInterceptor response
            var total = 0L
            body.source().use { source ->
                val buffer = Buffer()
                while (true) {
                    val read = source.read(buffer, CHUNK_SIZE)
                    if (read < 0) break
                    total += read
                    listener.onChunkReceived(buffer.readByteArray(), total, false)
                }
            }
            listener.onChunkReceived(ByteArray(0), total, true)
            response.newBuilder().body(ResponseBody.create(body.contentType(), ByteArray(0))).build()
        }
}
