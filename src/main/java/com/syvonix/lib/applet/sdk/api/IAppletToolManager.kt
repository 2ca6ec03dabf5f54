/*
 * Contract for writing console logs at a LogLevel and reporting events per appId; internal events
 * also carry the applet's FinAppInfo.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import org.json.JSONException
import org.json.JSONObject

interface IAppletToolManager {

    fun addConsoleLog(tag: String, level: LogLevel, message: String, callback: FinSimpleCallback<String>? = null)

    /**
     * Declared so that Java callers see the checked JSONException.
     */
    @Throws(JSONException::class)
    fun reportEvent(appId: String, event: String, params: JSONObject): Boolean

    fun reportInternalEvent(appId: String, event: String, params: JSONObject, appletInfo: FinAppInfo): Boolean

    enum class LogLevel {
        LOG,
        WARN,
        ERROR,
        INFO
    }
}
