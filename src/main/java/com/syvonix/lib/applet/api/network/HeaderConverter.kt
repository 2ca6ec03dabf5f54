/*
 * Converts HTTP headers between OkHttp's Headers, a name-to-values map and a JSON form, where each
 * header's values are joined into one string and Set-Cookie values are also kept as a separate
 * list.
 */
package com.syvonix.lib.applet.api.network

import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

object HeaderConverter {

    fun encodeHeaders(headers: Map<String, List<String>>): HeadersResult {
        if (headers.isEmpty()) {
            return HeadersResult(JSONArray(), JSONObject())
        }
        val jsonHeaders = JSONObject()
        val cookies = JSONArray()
        headers.keys.forEach { key ->
            // Joins the values of each header; every Set-Cookie value is also collected separately
            val value = headers.getValue(key).joinToString {
                if (key.equals("Set-Cookie", true)) {
                    cookies.put(it)
                }
                it
            }
            jsonHeaders.put(key, value)
        }
        return HeadersResult(cookies, jsonHeaders)
    }

    fun toHeaderMap(headers: Headers): Map<String, List<String>> {
        return headers.names().associateWith { headers.values(it) }
    }

}
