/*
 * Answers "getFinstoreConfig" with the host's config string parsed into a JSON object. The call's
 * params are ignored.
 */
package com.syvonix.lib.applet.api.share

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

class FinstoreConfigApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val API_GET_FINSTORE_CONFIG = "getFinstoreConfig"

    }

    override fun apis(): Array<String> {
        return arrayOf(
            API_GET_FINSTORE_CONFIG
        )
    }

    override fun invoke(apiName: String, params: JSONObject, callback: ICallback) {
        when (apiName) {
            API_GET_FINSTORE_CONFIG -> respondWithConfig(callback)
        }
    }


    private fun respondWithConfig(callback: ICallback) {
        try {
            val configString = host.getFinstoreConfig()
            // An empty string fails without trying to parse it.
            if (configString.isEmpty()) {
                callback.onFail()
            } else {
                callback.onSuccess(JSONObject(configString))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }


}
