package com.syvonix.lib.applet.debugger.inspector.protocol.module

import android.app.Application
import com.syvonix.lib.applet.debugger.setup.inspector.protocol.InspectorModule
import org.json.JSONObject

/** The inspector's Network domain: it can be enabled and disabled. */
class Network(application: Application) : InspectorModule {
    override val domain = "Network"

    override fun call(method: String, params: JSONObject?): JSONObject? =
        if (method == "enable" || method == "disable") JSONObject() else null
}
