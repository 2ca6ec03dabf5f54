/*
 * Answers the getNonBusinessDomainHtmlParams call with the applet's display name, avatar and the
 * cached business URL, all read from the host and returned as one JSON object. Any other api name
 * is ignored and gets no callback.
 */
package com.syvonix.lib.applet.api.appinfo

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONException
import org.json.JSONObject

/**
 * @Description: 应用运行必要信息的 API
 */
internal class AppInfoApi(context: Context, private val host: Host) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf(
            API_GET_NON_BUSINESS_DOMAIN_INFO
        )
    }

    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        when (api) {
            API_GET_NON_BUSINESS_DOMAIN_INFO -> sendHtmlParams(callback)
        }
    }

    private fun sendHtmlParams(callback: ICallback) {
        val json = JSONObject()
        try {
            // A null or blank title falls back to appId, so a title of " " sends the appId
            // instead.
            json.put("appName", host.finAppInfo.run { if (appTitle.isNullOrBlank()) appId else appTitle })
            json.put("appAvatar", host.finAppInfo.appAvatar)
            // When domainChecker or the cached URL is null, put removes the key, so the JSON has
            // no url field.
            json.put("url", host.finContext.domainChecker?.getCachedUrl("business"))
            callback.onSuccess(json)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
            return
        }
    }

    companion object {
        private const val API_GET_NON_BUSINESS_DOMAIN_INFO = "getNonBusinessDomainHtmlParams"
    }

}
