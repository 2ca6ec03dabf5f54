/*
 * Handles initVConsole by showing the host's console view and reporting success with no data. It
 * does this only when VConsoleManager says the console is available for this context and host.
 * Otherwise it reports failure.
 */
package com.syvonix.lib.applet.api.debug

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import org.json.JSONObject

internal class InitVConsoleApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(API_INIT_V_CONSOLE)
    }

    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        when (api) {
            API_INIT_V_CONSOLE -> {
                if (VConsoleManager.isAvailable(context, host)) {
                    host.getVConsoleManager().showView()
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    companion object {
        private const val API_INIT_V_CONSOLE = "initVConsole"
    }
}
