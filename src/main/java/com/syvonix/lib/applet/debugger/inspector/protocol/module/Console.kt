package com.syvonix.lib.applet.debugger.inspector.protocol.module

import com.syvonix.lib.applet.debugger.setup.inspector.protocol.InspectorModule
import org.json.JSONObject

/** The inspector's Console domain: it can be enabled and disabled. */
class Console : InspectorModule {
    override val domain = "Console"

    override fun call(method: String, params: JSONObject?): JSONObject? =
        if (method == "enable" || method == "disable") JSONObject() else null
}
