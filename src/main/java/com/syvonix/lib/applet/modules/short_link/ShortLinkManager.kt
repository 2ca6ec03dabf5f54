/*
 * Asks the store's API server for a short link and reports the result to callbacks on the main
 * thread. requestShortLink builds a signed ShortLinkReq from the host's store config, posts it as
 * JSON, records the call in a shared list and enqueues a ShortLinkCallback. The callback drops the
 * call from that list, reads data.sUrl from the reply, prefixes it with the API server and posts
 * success or failure through MainThreadHandler. One lazily created instance owns the pending-call
 * list.
 */
package com.syvonix.lib.applet.modules.short_link

import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addDefaultHeaders
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import java.io.IOException
import java.util.Vector

class ShortLinkManager private constructor() {

    companion object {

        private const val API_PATH_REQUEST_SHORT_LINK = "open-api/app/short-chain/generate"

        @JvmStatic
        val instance: ShortLinkManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ShortLinkManager() }
    }

    /**
     * Calls still in flight: added on the caller's thread and removed from OkHttp callback
     * threads, which Vector's synchronized methods allow.
     */
    private val requests = Vector<Call>()

    fun requestShortLink(url: String,
                         host: Host,
                         success: (String) -> Unit,
                         failure: (String) -> Unit) {
        val finContext = host.finContext
        // A null finStoreConfig throws here, before any request is built.
        val finStoreConfig = finContext.finAppInfo.finStoreConfig!!
        val req = ShortLinkReq(url).also {
            // The sign must be set before serialization so that it is part of the JSON body.
            it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        }

        val apiUrl = "${finStoreConfig.apiServer}/api/v1/mop/$API_PATH_REQUEST_SHORT_LINK"
        val request = Request.Builder()
                .url(apiUrl)
                .addDefaultHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gSon.toJson(req)))
                .build()
        val call = finContext.okHttpUtil.newCall(request)
        // The call is added before enqueue, so the callback's remove finds it.
        requests.add(call)
        call.enqueue(ShortLinkCallback(this, failure, finStoreConfig, success))
    }

    internal class ShortLinkCallback(
        private val manager: ShortLinkManager,
        private val onFailure: (String) -> Unit,
        private val config: FinStoreConfig,
        private val onSuccess: (String) -> Unit
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            MainThreadHandler.getInstance().post {
                onFailure(e.localizedMessage ?: "error")
            }
            manager.requests.remove(call)
        }

        override fun onResponse(call: Call, response: Response) {
            manager.requests.remove(call)
            // If reading or parsing the body throws, failure is posted and the method returns
            // without posting a result.
            val resp = try {
                val jsonStr = response.body()?.string() ?: ""
                val json = JSONObject(jsonStr)
                val data = json.optJSONObject("data")
                // A missing data object or sUrl yields an empty string, which is later reported as
                // failure "error". A path such as "/abc" becomes apiServer followed by "/abc".
                var url = data?.optString("sUrl") ?: ""
                if (url.isNotEmpty()) {
                    url = "${config.apiServer}$url"
                }
                url
            } catch (e: Exception) {
                e.printStackTrace()
                MainThreadHandler.getInstance().post {
                    onFailure(e.localizedMessage ?: "error")
                }
                return
            }
            MainThreadHandler.getInstance().post {
                if (resp.isEmpty()) {
                    onFailure("error")
                } else {
                    onSuccess(resp)
                }
            }
        }
    }
}
