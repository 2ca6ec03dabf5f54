/*
 * Serves one applet API, getSuperviseInfo, which returns supervision info from
 * SuperviseInfoProvider as a JSON object unless the host config disables it; invoke ignores any
 * other name.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.supervise.SuperviseInfoProvider
import org.json.JSONObject

class SuperviseInfoApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val API_GET_SUPERVISE_INFO = "getSuperviseInfo"
    }

    @SuppressLint("StaticFieldLeak")
    private fun fetchSuperviseInfo(callback: ICallback) {
        // When disabled, the callback gets the disabled response and no info is built.
        if (host.finAppConfig.isDisableGetSuperviseInfo) {
            disabled(callback, API_GET_SUPERVISE_INFO)
            return
        }

        val info = SuperviseInfoProvider(context!!).buildInfo()
        FLog.d("SuperviseModule", "getSuperviseInfo:$info")
        // Gson serialises the info and the string is parsed again, so the provider object's fields
        // become the JSON keys.
        callback.onSuccess(JSONObject(getGSon().toJson(info)))
    }

    override fun apis(): Array<String> {
        return arrayOf(API_GET_SUPERVISE_INFO)
    }

    override fun invoke(name: String, param: JSONObject, callback: ICallback) {
        when (name) {
            API_GET_SUPERVISE_INFO -> {
                fetchSuperviseInfo(callback)
            }
        }
    }
}
