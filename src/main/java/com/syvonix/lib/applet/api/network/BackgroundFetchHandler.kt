/*
 * Answers the background-fetch API calls from a store scoped to the current host: it returns a
 * saved fetch payload for a fetch type, and reads or writes a single token record. Each method
 * that touches storage gets its store from getFetchStore, which picks a directory store by the
 * host's API server, app id and user id. A token written by setToken is therefore visible to
 * getToken only while those three values stay the same. Results go back only through the callback:
 * onFail with an apiFail message, or onSuccess with an apiOk object.
 */
package com.syvonix.lib.applet.api.network

import android.app.Application

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.BackgroundFetchStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

internal class BackgroundFetchHandler(
        private val application: Application,
        private val host: Host
) {
    companion object {
        private const val TAG = "BackgroundFetchHandler"
    }

    fun handleFetch(api: String, param: JSONObject, callback: ICallback) {
        val fetchType = param.optString("fetchType")
        // Only the keys "periodic" and "pre" are accepted; any other value, or a missing
        // fetchType, fails with "invalid fetchType".
        if (fetchType == "periodic" || fetchType == "pre") {
            val fetchStore = getFetchStore()
            val fetchData = fetchStore.loadByKey(fetchType)
            // isNullOrEmpty covers both a missing record (fetchData null) and a record whose
            // fetchedData is null or empty, so both fail.
            if (fetchData?.fetchedData.isNullOrEmpty()) {
                callback.onFail(apiFail(api, "data not found"))
            } else {
                val result = apiOk(api)
                // If startParams is null, path, query and scene are put as null, and
                // JSONObject.put with null removes the key, so those fields are left out.
                val startParams = host.finAppInfo.startParams
                result.put("fetchedData", fetchData?.fetchedData)
                result.put("timeStamp", fetchData?.timeStamp)
                result.put("path", startParams?.pageURL)
                result.put("query", startParams?.launchParams)
                result.put("scene", startParams?.scene)
                callback.onSuccess(result)
            }
        } else {
            callback.onFail(apiFail(api, "invalid fetchType"))
        }
    }

    /**
     * Reads back the record setToken saves under the fixed key "token" and fails when there is no
     * record or its token is empty.
     */
    fun getToken(api: String, param: JSONObject, callback: ICallback) {
        val fetchStore = getFetchStore()
        val tokenData = fetchStore.loadByKey("token")
        if (tokenData?.token.isNullOrEmpty()) {
            callback.onFail(apiFail(api, "token not found"))
        } else {
            val result = apiOk(api)
            result.put("token", tokenData?.token)
            callback.onSuccess(result)
        }
    }

    fun setToken(api: String, param: JSONObject, callback: ICallback) {
        val token = param.optString("token")
        // optString never returns null, so only an empty or absent token is rejected here.
        if (token.isNullOrEmpty()) {
            callback.onFail(apiFail(api, "token is invalid"))
        } else {
            // The record is keyed "token", the same key getToken loads, and only the token field
            // is set.
            val tokenData = BackgroundFetchData(
                    "token",
                    token = token
            )
            val fetchStore = getFetchStore()
            fetchStore.save(tokenData)
            callback.onSuccess(null)
        }
    }

    private fun getStoreFactory(): StoreManager {
        return StoreManager.getInstance(application)
    }

    private fun getFetchStore(): BackgroundFetchStore {
        // A null store config gives an empty apiUrl rather than an error, so the store is still
        // resolved.
        val apiUrl = host.finAppInfo.finStoreConfig?.apiServer.orEmpty()
        val appId = host.appId
        val userId = host.finAppConfig.userId
        FLog.d(TAG, "getBackgroundFetchStore: apiUrl: $apiUrl ; appId: $appId ; userId: $userId")
        return getStoreFactory().getDirStore(apiUrl, appId, userId)
    }
}
