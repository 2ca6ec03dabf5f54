package com.syvonix.lib.applet.api.network

import org.json.JSONArray
import org.json.JSONObject

/** A response's headers as JS gets them: the Set-Cookie values, and every header joined by name. */
data class HeadersResult(val cookies: JSONArray, val header: JSONObject)
