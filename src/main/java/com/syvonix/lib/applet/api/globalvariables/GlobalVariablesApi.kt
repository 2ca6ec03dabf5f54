/*
 * Answers the synchronous getGlobalVariables call by returning the launch options as a JSON
 * string. ScriptInjector builds the options from the host's start parameters and app config. Any
 * other event returns null.
 */
package com.syvonix.lib.applet.api.globalvariables

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.ScriptInjector
import org.json.JSONObject

private const val API_GET_GLOBAL_VARIABLES = "getGlobalVariables"

class GlobalVariablesApi(private val host: Host) : SyncApi(host.activity) {


    override fun apis(): Array<String> {
        return arrayOf(
            API_GET_GLOBAL_VARIABLES
        )
    }

    override fun invoke(event: String?, param: JSONObject?): String? {
        return when (event) {
            API_GET_GLOBAL_VARIABLES -> {
                getGlobalVariables(event)
            }
            else -> {
                null
            }
        }
    }

    private fun getGlobalVariables(event: String?): String {
        val launchOptions = ScriptInjector.buildLaunchOptions(host.finAppInfo.startParams, host.appConfig)
        // The launch options go under "_launchOption" beside a "dataType" of "String", and the
        // whole response is returned already serialized.
        return getSuccessRes(event).put("_launchOption", launchOptions).put("dataType", "String").toString()
    }
}
