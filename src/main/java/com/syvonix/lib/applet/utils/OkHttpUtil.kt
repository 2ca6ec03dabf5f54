package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The HTTP client of one running applet (FinContext makes it on first use); the network JS APIs
 * build their clients from it.
 */
class OkHttpUtil(val host: Host) {
    val client: OkHttpClient by lazy { OkHttpClient() }

    fun newCall(request: Request): Call = client.newCall(request)

    companion object {
        /** A JSON object's entries as strings (headers, form fields); null gives none. */
        @JvmStatic
        fun jsonToMap(json: JSONObject?): Map<String, String> =
            json?.keys()?.asSequence()?.associateWith { json.optString(it) } ?: emptyMap()
    }
}
