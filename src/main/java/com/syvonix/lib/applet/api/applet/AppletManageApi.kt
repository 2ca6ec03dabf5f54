/*
 * Serves two bridge events that query a management backend: the applet list for the running applet
 * and the version list for an appId given by the caller. Each request method picks a user id,
 * optionally encrypts it, builds a signed JSON body with an ext list (apiServer plus the user id),
 * posts it through the host's OkHttp client and records the Call in a shared list. The callback
 * classes run on OkHttp's thread and reduce each response to a JSONObject holding either "data" or
 * "errMsg". They then post to handler so the ICallback is answered there, and remove their Call
 * from the list. onDestroy cancels whatever is still pending, and cancelled failures are never
 * reported.
 */
package com.syvonix.lib.applet.api.applet

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addDefaultHeaders
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.utils.SdkUtils
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class AppletManageApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * The delegate is kept separately so onDestroy can ask isInitialized without creating the
     * list. CopyOnWriteArrayList is used because calls are added on the invoking thread but
     * removed from OkHttp callback threads.
     */
    private val requestsLazy = lazy { CopyOnWriteArrayList<Call>() }

    private val requests by requestsLazy

    override fun apis(): Array<String> {
        return arrayOf(
            "manageAppletGetList",
            "manageAppletGetVersions"
        )
    }

    /**
     * Events not listed in apis() fall through silently and the callback is never answered.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "manageAppletGetList" -> {
                getAppletList(param, callback)
            }
            "manageAppletGetVersions" -> {
                getAppletVersions(param, callback)
            }
        }
    }

    override fun onDestroy() {
        // If no request was ever made the list was never created, so there is nothing to cancel.
        if (requestsLazy.isInitialized()) {
            requests.forEach { it.cancel() }
            requests.clear()
        }
    }

    /**
     * appId comes straight from the caller's param (optString yields "" when absent) and is sent
     * without an emptiness check.
     */
    private fun getAppletVersions(param: JSONObject, callback: ICallback) {

        FLog.d(AppletManageApi::class.java.simpleName, "invoke event:manageAppletGetVersions, param:$param")
        val finStoreConfig = host.finStoreConfig
        val finAppConfig = host.finAppConfig
        val appId = param.optString("appId")

        // memberUserId wins whenever it has text; otherwise userId is used. If both are empty the
        // call fails with no payload and no request is sent.
        val userId = if (finAppConfig.memberUserId.hasText()) {
            finAppConfig.memberUserId
        } else {
            finAppConfig.userId
        }
        if (userId.isNullOrEmpty()) {
            callback.onFail()
        } else {
            // 开启encryptUserId时，用国密算法加密userId
            val encryptedId = if (finStoreConfig.encryptUserId) {
                SdkUtils.getInstance().encodeContentBySM(userId)
            } else null
            val list = ArrayList<AppletInfoReqExt>()
            list.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
            // Falls back to the plain id both when encryption is off (encryptedId is null) and
            // when encryption returns empty text. Example: encryptUserId=false gives the entries
            // apiServer and userId.
            if (encryptedId.hasText()) {
                list.add(AppletInfoReqExt("encryptedUserId", encryptedId!!))
            } else {
                list.add(AppletInfoReqExt("userId", userId))
            }
            val req = GetAppletVersionListReq(appId, list)
            // The signature is generated once appId and the ext list are in the request object,
            // using sdkSecret and cryptType.
            req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/ver-list"
            val request = Request.Builder().url(url).addDefaultHeaders(
                finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType
            )
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gSon.toJson(req))).build()

            val client = host.finContext.okHttpUtil
            val call = client.newCall(request)
            // Registered before enqueue so onDestroy can cancel it even before any callback fires.
            // Each callback path removes it again.
            requests.add(call)
            call.enqueue(VersionsCallback(callback))
        }
    }

    /**
     * Unlike the versions lookup, appId is taken from host.finAppInfo; param is only logged.
     */
    private fun getAppletList(param: JSONObject?, callback: ICallback) {
        FLog.d(AppletManageApi::class.java.simpleName, "invoke event:manageAppletGetList, param:${param ?: ""}")
        val finAppInfo = host.finAppInfo
        val finStoreConfig = host.finStoreConfig
        val finAppConfig = host.finAppConfig
        val appId = finAppInfo.appId
        if (appId.isNullOrEmpty()) {
            callback.onFail()
        } else {
            val userId = if (finAppConfig.memberUserId.hasText()) {
                finAppConfig.memberUserId
            } else {
                finAppConfig.userId
            }
            if (userId.isNullOrEmpty()) {
                callback.onFail()
            } else {
                // 开启encryptUserId时，用国密算法加密userId
                val encryptedId = if (finStoreConfig.encryptUserId) {
                    SdkUtils.getInstance().encodeContentBySM(userId)
                } else null
                val list = ArrayList<AppletInfoReqExt>()
                list.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
                if (encryptedId.hasText()) {
                    list.add(AppletInfoReqExt("encryptedUserId", encryptedId!!))
                } else {
                    list.add(AppletInfoReqExt("userId", userId))
                }
                val req = GetUserManageAppletListReq(appId, list)
                req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/app-list"
                val request = Request.Builder().url(url).addDefaultHeaders(
                    finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType
                )
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gSon.toJson(req)))
                    .build()

                val client = host.finContext.okHttpUtil
                val call = client.newCall(request)
                requests.add(call)
                call.enqueue(ListCallback(callback))
            }
        }
    }

    inner class ListCallback(private val callback: ICallback) : Callback {

        /**
         * isCanceled is true after onDestroy cancelled the call. In that case the caller gets no
         * answer at all, only the bookkeeping removal.
         */
        override fun onFailure(call: Call, e: IOException) {
            if (!call.isCanceled()) {
                handler.post(ListFailureRunnable())
            }
            requests.remove(call)
        }

        /**
         * A 2xx body must parse as a JSON object. An empty body becomes "", which makes JSONObject
         * throw, and that is caught and reported as invalid response data. Non-2xx responses get
         * their message from ApiError.
         */
        override fun onResponse(call: Call, response: Response) {
            val resultJson = JSONObject()
            try {
                if (response.isSuccessful) {
                    val content = response.body()?.string() ?: ""
                    resultJson.put("data", JSONObject(content))
                } else {
                    val apiError = ApiError.convert(response)
                    resultJson.put("errMsg", apiError.getErrorMsg(context))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                resultJson.put(
                    "errMsg",
                    context.getString(R.string.fin_applet_error_code_response_data_invalid)
                )
            }
            // Posted to the BaseApi handler so the ICallback runs there rather than on OkHttp's
            // worker thread.
            handler.post(ListResultRunnable(resultJson))
            requests.remove(call)
        }

        inner class ListFailureRunnable : Runnable {
            override fun run() {
                val resultJson = JSONObject()
                resultJson.put(
                    "errMsg",
                    context.getString(R.string.fin_applet_error_code_net_work_error)
                )
                callback.onFail(resultJson)
            }
        }

        inner class ListResultRunnable(private val resultJson: JSONObject) : Runnable {
            override fun run() {
                // The presence of the errMsg key alone decides failure; a success payload has the
                // form {"data": {...}}.
                if (resultJson.has("errMsg")) {
                    callback.onFail(resultJson)
                } else {
                    callback.onSuccess(resultJson)
                }
            }
        }
    }

    /**
     * Same handling as ListCallback, used for the ver-list endpoint.
     */
    inner class VersionsCallback(private val callback: ICallback) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            if (!call.isCanceled()) {
                handler.post(VersionsFailureRunnable())
            }
            requests.remove(call)
        }

        override fun onResponse(call: Call, response: Response) {
            val resultJson = JSONObject()
            try {
                if (response.isSuccessful) {
                    val content = response.body()?.string() ?: ""
                    resultJson.put("data", JSONObject(content))
                } else {
                    val apiError = ApiError.convert(response)
                    resultJson.put("errMsg", apiError.getErrorMsg(context))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                resultJson.put(
                    "errMsg",
                    context.getString(R.string.fin_applet_error_code_response_data_invalid)
                )
            }
            handler.post(VersionsResultRunnable(resultJson))
            requests.remove(call)
        }

        inner class VersionsFailureRunnable : Runnable {
            override fun run() {
                val resultJson = JSONObject()
                resultJson.put(
                    "errMsg",
                    context.getString(R.string.fin_applet_error_code_net_work_error)
                )
                callback.onFail(resultJson)
            }
        }

        inner class VersionsResultRunnable(private val resultJson: JSONObject) : Runnable {
            override fun run() {
                if (resultJson.has("errMsg")) {
                    callback.onFail(resultJson)
                } else {
                    callback.onSuccess(resultJson)
                }
            }
        }
    }
}
