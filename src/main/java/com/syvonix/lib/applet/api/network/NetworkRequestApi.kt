/*
 * Serves the "request" event by handing it to a lazily created RequestModuleHandler, choosing
 * which socket factory to pass. When forceCellularNetwork is set and no delegate handler exists,
 * the choice is: the default factory if Wi-Fi is off and cellular is available, an error if
 * cellular is unavailable, or otherwise the socket factory of a newly requested cellular network.
 * cancelRequest and onDestroy forward cancellation to the same handler.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.forceCellularNetworkError
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.NetworkUtils
import org.json.JSONObject

class NetworkRequestApi(private val host: Host) : BaseApi(host.activity) {

    private val requestModuleHandler: RequestModuleHandler by lazy { RequestModuleHandler(host) }

    fun cancelRequest(event: String) {
        requestModuleHandler.cancelRequest(event)
    }

    override fun apis(): Array<String> {
        return arrayOf("request")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "request" -> {
                val forceCellularNetwork = param.optBoolean("forceCellularNetwork", false)
                val delegateHandler = requestModuleHandler.findDelegateHandler(event, host.finAppConfig)
                // When a delegate handler exists, forceCellularNetwork is ignored and the request
                // takes the default path with a null socket factory.
                if (forceCellularNetwork && delegateHandler == null) {
                    // With Wi-Fi off and cellular available, the default socket factory already uses cellular.
                    if (!NetworkUtils.isWifiConnected(context) && NetworkUtils.isCellularAvailable(context)) {
                        requestModuleHandler.request(event, param, callback, socketFactory = null)
                    } else if (!NetworkUtils.isCellularAvailable(context)) {
                        callback.forceCellularNetworkError()
                    } else {
                        // The callback receives null when a cellular network can't be obtained,
                        // and that case also reports the cellular error.
                        NetworkUtils.requestCellularNetwork(context) { network ->
                            if (network == null) {
                                callback.forceCellularNetworkError()
                            } else {
                                requestModuleHandler.request(event, param, callback, network.socketFactory)
                            }
                        }
                    }
                } else {
                    requestModuleHandler.request(event, param, callback, socketFactory = null)
                }
            }
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        // Because the handler is lazy, this call creates it if no request was ever made.
        requestModuleHandler.cancelAll()
    }

}
