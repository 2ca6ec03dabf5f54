/*
 * Exposes three background-fetch API names and routes each call to one BackgroundFetchHandler,
 * which does the store work and answers the callback.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class BackgroundFetchModule(host: Host) : BaseApi(host.activity) {
    companion object {
        private const val TAG = "BackgroundFetchModule"

        private const val API_SET_TOKEN = "setBackgroundFetchToken"
        private const val API_GET_TOKEN = "getBackgroundFetchToken"
        private const val API_GET_FETCH_DATA = "getBackgroundFetchData"
    }

    /**
     * Created lazily on the first call, with the host's application and host, and then reused for
     * every later call on this module.
     */
    private val backgroundFetchHandler: BackgroundFetchHandler by lazy {
        BackgroundFetchHandler(host.activity.application, host)
    }

    /**
     * These names must match the branches in invoke, or the call falls through to onFail.
     */
    override fun apis(): Array<String> {
        return arrayOf(API_SET_TOKEN, API_GET_TOKEN, API_GET_FETCH_DATA)
    }

    /**
     * An api name outside the three constants gets onFail with no message.
     */
    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke: $api ; param: $param")
        when (api) {
            API_SET_TOKEN -> backgroundFetchHandler.setToken(api, param, callback)
            API_GET_TOKEN -> backgroundFetchHandler.getToken(api, param, callback)
            API_GET_FETCH_DATA -> backgroundFetchHandler.handleFetch(api, param, callback)
            else -> callback.onFail()
        }
    }
}
