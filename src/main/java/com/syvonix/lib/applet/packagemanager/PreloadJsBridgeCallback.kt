/*
 * Sends a preload status text to the service JS bridge as an onPreloadSubpackages event whose body
 * is {"msg": text}.
 */
package com.syvonix.lib.applet.packagemanager

import org.json.JSONObject

class PreloadJsBridgeCallback(private val packageManager: AppletPackageManager) :
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        packageManager.host
            .sendToServiceJSBridge(
                "onPreloadSubpackages",
                JSONObject().put("msg", p1).toString(),
                0,
                null
            )
    }
}
