/*
 * Exposes the request cache to the applet. Add, delete one, delete many and clear run through the
 * callback invoke. getRequestCache is answered only by the sync invoke. Both delegate to one
 * lazily created RequestCacheHandler.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class RequestCacheApi(host: Host) : SyncApi(host.activity) {

    companion object {
        internal const val TAG = "RequestCacheModule"
    }

    private val requestCacheHandler by lazy { RequestCacheHandler(host) }

    override fun apis(): Array<String> = arrayOf(
        "addRequestCache",
        "getRequestCache",
        "deleteRequestCache",
        "deleteRequestCaches",
        "clearRequestCaches"
    )

    /**
     * getRequestCache is listed in apis() but has no branch here, so calling it asynchronously
     * ends in callback.onFail().
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke: $event ; param: $param")
        when (event) {
            "addRequestCache" -> {
                requestCacheHandler.addRequestCache(event, param, callback)
            }

            "deleteRequestCache" -> {
                requestCacheHandler.deleteRequestCache(param, callback)
            }

            "deleteRequestCaches" -> {
                requestCacheHandler.deleteRequestCaches(param, callback)
            }

            "clearRequestCaches" -> {
                requestCacheHandler.clearRequestCaches(callback)
            }

            else -> callback.onFail()
        }
    }

    override fun invoke(event: String, param: JSONObject): String = when (event) {
        "getRequestCache" -> {
            FLog.d(TAG, "invoke(sync): $event ; param: $param")
            // Any exception from the lookup is logged and turned into a failure JSON for this
            // event with an empty message, so this branch still returns a string.
            try {
                requestCacheHandler.getRequestCache(event, param)
            } catch (e: Exception) {
                FLog.e(TAG, "invoke: ", e)
                val message = apiFail(event, "").toString()
                message
            }
        }
        else -> ""
    }

}
