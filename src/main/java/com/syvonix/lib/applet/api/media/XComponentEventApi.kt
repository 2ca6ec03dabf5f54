/*
 * Forwards an "invokeXComponentEvent" call to the XComponent on the current page whose id matches,
 * passing along the event name and the data object, which defaults to an empty object. When the
 * page, page core, manager or component cannot be found, the callback fails. Otherwise the
 * component's reply builds the success result.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class XComponentEventApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis() = arrayOf("invokeXComponentEvent")

    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        val xComponentId = param.optString("xComponentId")
        val eventName = param.optString("eventName")
        val data = param.optJSONObject("data") ?: JSONObject()
        val xComponentHandler = host.currentPage?.pageCore?.appletXComponentManager?.get(xComponentId)
            ?: run {
                callback.onFail(apiFail(api, "current page can not find any XComponent"))
                return
            }
        // The component's own xParams.id is passed along with the event, not the raw xComponentId
        // from the request.
        xComponentHandler.receiveXComponentEvent(
            eventName,
            data,
            xComponentHandler.xParams.id
        ) {
            val cbJson = apiOk(api)
            // A null reply gives a bare success result. Any other reply is put under "data".
            it?.let {
                cbJson.put("data", it)
            }
            callback.onSuccess(cbJson)
        }
    }

}
