/*
 * Stores and reads cached request data for one applet through a RequestCacheStore chosen by API
 * server, appId and userId, fetched again for every operation. addRequestCache saves an entry with
 * its creation time and max age. getRequestCache returns the entry's metadata, plus its data only
 * while it hasn't expired. The delete and clear methods remove entries and report success without
 * checking whether anything was removed.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.RequestCacheStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.RequestCache
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.util.Objects

class RequestCacheHandler(private val host: Host) {

    companion object {
        private const val TAG = "RequestCacheModule"
    }

    /**
     * Returns a success JSON in every case. A missing entry gives an empty data object, and an
     * expired entry gives metadata without the "data" field.
     */
    fun getRequestCache(event: String, param: JSONObject): String {
        val cacheId = param.optString("cacheId")
        val requestCacheManager = getRequestCacheManager()
        val requestCache = requestCacheManager.loadByKey(cacheId)
        if (requestCache != null) {
            val createTime = requestCache.createTime
            val maxAge = requestCache.maxAge
            val currentTimeMillis = System.currentTimeMillis()

            val data = JSONObject()
            data.put("cacheId", requestCache.cacheId)
            data.put("createTime", requestCache.createTime)
            data.put("maxAge", requestCache.maxAge)
            data.put("ruleId", requestCache.ruleId)

            // Times are compared with currentTimeMillis, so createTime and maxAge must be in
            // milliseconds. For example, with createTime 1000 and maxAge 500, the entry is still
            // valid at 1500 and expired at 1501.
            val isCacheExpired = currentTimeMillis > (createTime + maxAge)
            FLog.d(TAG, "isCacheExpired: $isCacheExpired ;  cacheData: ${gSon.toJson(requestCache)}")
            val apiOk = apiOk(event)
            if (isCacheExpired) {
                //数据过期
            } else {
                //数据未过期
                data.put("data", requestCache.data)
            }
            apiOk.put("data", data)
            return apiOk.toString()
        } else {
            val apiOk = apiOk(event)
            val data = JSONObject()
            apiOk.put("data", data)
            return apiOk.toString()
        }
    }

    fun deleteRequestCaches(param: JSONObject, callback: ICallback) {
        val cacheIds = param.optJSONArray("cacheIds")
        // If cacheIds is missing, nothing is removed but success is still reported. Each id gets
        // its own store lookup.
        if (cacheIds != null) {
            val length = cacheIds.length()
            for (i in 0 until length) {
                val cacheId = cacheIds.optString(i)
                val requestCacheManager = getRequestCacheManager()
                requestCacheManager.removeByName(cacheId)
            }
        }
        callback.onSuccess(null)
    }

    private fun getRequestCacheDatabase(): StoreManager {
        val application = host.activity.application
        return StoreManager.getInstance(application)
    }

    fun addRequestCache(event: String, param: JSONObject, callback: ICallback) {

        val data = param.optString("data")
        // optString gives "" for a missing key, so this check rejects both a missing and an empty
        // data value.
        if (data == null || data.isEmpty()) {
            callback.onFail(apiFail(event, "data is invalid"))
            return
        }
        val cacheId = param.optString("cacheId")
        // A missing createTime or maxAge defaults to 0. With both at 0, the expiry point is 0, so
        // getRequestCache treats the entry as expired on any later read.
        val createTime = param.optLong("createTime")
        val maxAge = param.optLong("maxAge")
        val ruleId = param.optString("ruleId")

        // Missing cacheId or ruleId arrive here as empty strings from optString rather than null,
        // so the entry is saved under that empty id.
        val requestCache = RequestCache(
            Objects.requireNonNull(cacheId),
            createTime,
            maxAge,
            data,
            Objects.requireNonNull(ruleId)

        )
        getRequestCacheManager().save(requestCache)
        callback.onSuccess(null)
    }

    fun deleteRequestCache(param: JSONObject, callback: ICallback) {
        val cacheId = param.optString("cacheId")
        val requestCacheManager = getRequestCacheManager()
        requestCacheManager.removeByName(cacheId)
        callback.onSuccess(null)
    }

    fun clearRequestCaches(callback: ICallback) {
        val requestCacheManager = getRequestCacheManager()
        requestCacheManager.clear()
        callback.onSuccess(null)
    }

    private fun getRequestCacheManager(): RequestCacheStore {
        // The store is selected by the API server (empty when finStoreConfig or its apiServer is
        // null), the appId and the userId.
        return getRequestCacheDatabase().getDebugDirStore(
            host.finAppInfo.finStoreConfig?.apiServer.orEmpty(),
            host.appId,
            host.finAppConfig.userId
        )
    }
}
