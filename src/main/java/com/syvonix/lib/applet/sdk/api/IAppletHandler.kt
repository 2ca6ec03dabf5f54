package com.syvonix.lib.applet.sdk.api

import org.json.JSONObject

/**
 * The host app's handler of applet requests; [IAppletCallback] answers one of them.
 */
interface IAppletHandler {
    interface IAppletCallback {
        fun onSuccess(data: JSONObject?)
        fun onFailure()
        fun onCancel()
    }
}
