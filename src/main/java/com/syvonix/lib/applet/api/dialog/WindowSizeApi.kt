/*
 * Handles setWindowSize by converting the requested width and height to pixels. If the host is a
 * ComponentHost with a component callback, the new size is reported to it.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.toPx

import org.json.JSONObject

internal class WindowSizeApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf("setWindowSize")
    }

    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        when (event) {
            "setWindowSize" -> {
                // Missing dimensions default to 0 before conversion.
                val width = params.optInt("width", 0).toPx(host.activity)
                val height = params.optInt("height", 0).toPx(host.activity)

                (host as? ComponentHost)?.getComponentCallback()?.onContentSizeChanged(width, height)

                // Success is reported even when the host is not a ComponentHost or has no
                // callback, in which case nothing was notified.
                callback.onSuccess(null)
            }
        }
    }
}
