/*
 * Builds a new OkHttpClient on each call, with connect, read and write timeouts of 100 seconds.
 */
package com.syvonix.lib.applet.listeners

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder().connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS).build()
    }
}
