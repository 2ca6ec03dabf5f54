package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The HTTP client settings of one running applet (FinContext makes it on first use). Its request
 * members come with the network JS APIs, which are not in the build yet.
 */
class OkHttpUtil(val host: Host) {
    val client: OkHttpClient by lazy { OkHttpClient() }

    fun newCall(request: Request): Call = client.newCall(request)
}
