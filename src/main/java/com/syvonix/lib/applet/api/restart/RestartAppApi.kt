/*
 * Handles restartMiniProgram by splitting the given path into a page name and a query string and
 * asking the host to restart the applet there. Other event names are only logged and get no
 * callback.
 */
package com.syvonix.lib.applet.api.restart

import com.syvonix.lib.applet.api.AbsApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getPageName
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * 立即重启当前小程序
 * @desc 该接口用于中止当前小程序并跳转指定小程序路径，打开新的小程序页面
 * @param path 重启路径
 */
private const val API_RESTART_MINI_PROGRAM = "restartMiniProgram"
class RestartAppApi(private val host: Host) : AbsApi() {

    override fun apis(): Array<String> {
        return arrayOf(
            API_RESTART_MINI_PROGRAM
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("RestartAppModule", "event: $event   param: $param ")
        when (event) {
            API_RESTART_MINI_PROGRAM -> restartMiniProgram(param, callback)
            else -> {}
        }
    }

    private fun restartMiniProgram(param: JSONObject, callback: ICallback) {
        val path = param.optString("path")
        // optString turns a missing path into an empty string, so this check rejects both missing
        // and empty paths.
        if (path.isNullOrEmpty()) {
            callback.onFail(apiFail(API_RESTART_MINI_PROGRAM, "fail invalid path"))
            return
        }

        val page = path.getPageName()
        // The query is everything after the first "?", so "pages/a?x=1" gives "x=1"; a path
        // without "?" passes null.
        val query = if (path.contains("?")) path.substring(path.indexOf("?") + 1) else null
        host.restartApplet(null, page, query)
        // Success is reported right after restartApplet is called, with a null payload.
        callback.onSuccess(null)
    }
}
