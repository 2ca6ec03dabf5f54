package com.syvonix.lib.applet.debugger.setup.inspector.protocol

import org.json.JSONObject

/** One domain of the inspector protocol ("Console", "Network"). */
interface InspectorModule {
    val domain: String

    /** The result of [method] (without the domain), or null when the domain has no such method. */
    fun call(method: String, params: JSONObject?): JSONObject?
}
