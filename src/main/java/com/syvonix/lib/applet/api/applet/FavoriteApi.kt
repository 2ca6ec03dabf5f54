/*
 * Routes two favorite events from the applet to AppletFavoriteManager and turns the manager's
 * answers into success or failure payloads on the caller's ICallback. invoke picks the handler by
 * event name, and apis lists the same two names. Listing uses inline lambdas that put the
 * Gson-serialized response under "data". Deletion hands the manager a FavoriteDeleteCallback that
 * maps its result to apiOk or apiFail. An event name outside these two gets no callback at all.
 */
package com.syvonix.lib.applet.api.applet

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.getGSon
import org.json.JSONObject

class FavoriteApi(private val host: Host) : BaseApi(host.activity) {
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "favoriteAppletGetList" -> getFavoriteList(event, param, callback)
            "favoriteAppletDelete" -> deleteFavorite(event, param, callback)
        }
    }

    private fun getFavoriteList(event: String, param: JSONObject, callback: ICallback) {
        // pageNo and pageSize stay null when the key is absent, so the manager is told nothing was
        // given rather than 0; a present but non-numeric value becomes 0 through optInt.
        val pageNo = if (param.has("pageNo")) param.optInt("pageNo") else null
        val pageSize = if (param.has("pageSize")) param.optInt("pageSize") else null

        val favoriteManager = AppletFavoriteManager.instance
        favoriteManager.getFavoriteList(host, pageNo, pageSize, onSuccess = { resp ->
            if (resp == null) {
                callback.onFail(apiFail(event))
            } else {
                val apiOk = apiOk(event)
                // The response is serialized to JSON text and parsed back into a JSONObject so it
                // nests as an object, not as a quoted string.
                apiOk.put("data", JSONObject(getGSon().toJson(resp)))
                callback.onSuccess(apiOk)
            }
        }, onFailure = {
            callback.onFail(apiFail(event))
        })
    }

    private fun deleteFavorite(event: String, param: JSONObject, callback: ICallback) {
        // A missing appId arrives here as an empty string and is passed on unchanged.
        val appId = param.optString("appId")
        val favoriteManager = AppletFavoriteManager.instance
        favoriteManager.removeFavorite(appId, host, FavoriteDeleteCallback(callback, event))
    }

    override fun apis(): Array<String> {
        return arrayOf("favoriteAppletGetList", "favoriteAppletDelete")
    }
}

/** The store's answer to favoriteAppletDelete, handed to the applet's callback. */
private class FavoriteDeleteCallback(private val callback: ICallback, private val event: String) : FinCallback<Any?> {
    override fun onSuccess(result: Any?) = callback.onSuccess(apiOk(event))

    /**
     * The numeric code is dropped; only the error text reaches the applet.
     */
    override fun onError(code: Int, error: String?) = callback.onFail(apiFail(event, error))

    override fun onProgress(status: Int, info: String?) {}
}
