/*
 * Serves two applet calls: SM-encrypting a given plain text, and fetching the current user's
 * crypto key. invoke routes each name to a private handler. Each handler answers through the
 * ICallback with either a JSON result or a fail message. A fetched key is kept in cachedKey and
 * returned again while its expireTime lies ahead of the clock. Otherwise it is requested over
 * Retrofit, and KeyRequestCallback turns the reply into either handleOnKey, which refreshes the
 * cache, or handleOnFailure. Local-interface applets are failed at once.
 */
package com.syvonix.lib.applet.api.cryptokey

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.utils.SdkUtils
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import java.util.Objects
import org.json.JSONObject

class CryptoKeyApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "InnerApi"
    }

    /**
     * Written only by handleOnKey, so only a key from a successful network reply is cached, and it
     * lives as long as this instance.
     */
    private var cachedKey: UserCryptoKey? = null

    override fun apis(): Array<String> {
        return arrayOf(
            "getLatestUserKey",
            "sm4Encrypt",
        )
    }

    /**
     * A name missing from this when falls through without touching the callback.
     */
    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        when (api) {
            "getLatestUserKey" -> {
                getLatestUserKey(callback)
            }
            "sm4Encrypt" -> {
                sm4Encrypt(param, callback)
            }
        }
    }

    private fun sm4Encrypt(param: JSONObject, callback: ICallback) {
        // optString gives an empty string for an absent key, so a missing and an empty plainText
        // both end in the same fail.
        val plainText = param.optString("plainText")
        if (plainText.isEmpty()) {
            fail(callback, "plainText is empty")
            return
        }
        val cipherText = SdkUtils.getInstance().encodeContentBySM(plainText)
        // A null or empty result from encodeContentBySM is reported as a failure rather than
        // returned.
        if (!cipherText.isNullOrEmpty()) {
            callback.onSuccess(
                JSONObject().apply {
                    put("result", cipherText)
                }
            )
        } else {
            fail(callback, "encrypt failed")
        }
    }

    private fun getLatestUserKey(callback: ICallback) {
        fun handleOnSuccess(key: UserCryptoKey) {
            FLog.d(TAG, "getLatestUserKey onSuccess")
            callback.onSuccess(JSONObject()
                .put("encryptKey", key.encryptKey)
                .put("iv", key.iv)
                .put("version", key.version)
                .put("expireTime", key.expireTime))
        }

        fun handleOnFailure(errorCode: Int, errorMsg: String?) {
            FLog.d(TAG, "getLatestUserKey onFailure $errorCode $errorMsg")
            fail(callback, "$errorCode $errorMsg")
        }

        // Passed only to the network path, which is how the cache gets filled; a cache hit goes
        // straight to handleOnSuccess.
        fun handleOnKey(key: UserCryptoKey) {
            cachedKey = key
            handleOnSuccess(key)
        }

        // The check is strict: with expireTime equal to currentTimeMillis the cached key is
        // skipped and a new one is requested.
        cachedKey?.let {
            if (it.expireTime > System.currentTimeMillis()) {
                handleOnSuccess(it)
                return
            }
        }

        val finAppInfo = host.finAppInfo
        // requestType is a String, so it is compared with the enum constant's name.
        if (finAppInfo.requestType == IFinAppletRequest.Type.LOCAL_INTERFACE.name) {
            // finAppInfo is serialized with any field named appJson, packages or info left out.
            // The call waits, commented: nothing in the code tells where the main process takes a
            // local-interface applet's user key from (its getLatestUserKey, `ipc/IpcRequest`); a
            // local-interface applet is answered so.
            handleOnFailure(-1, "no main process")
            // host.callMainProcess("getLatestUserKey") { message ->
            //     message.send(GsonBuilder()
            //         .setExclusionStrategies(GsonExclusionFilter())
            //         .create()
            //         .toJson(finAppInfo), object : IpcRequest.IpcCallback {
            //
            //         override fun onSuccess(respJson: String) {
            //             handleOnKey(gSon.fromJson(respJson, UserCryptoKey::class.java))
            //         }
            //
            //         override fun onFailure(errorCode: Int, errorMsg: String?) {
            //             handleOnFailure(errorCode, errorMsg)
            //         }
            //
            //         override fun onCancel() {
            //             handleOnFailure(-1, "Canceled")
            //         }
            //     })
            // }
        } else {
            val finStoreConfig = host.finStoreConfig

            // The user id is sent either plain or SM-encoded, never both: with encryptUserId set,
            // userId becomes null and encodedUserId carries the cipher text.
            var userId: String? = host.finAppConfig.userId
            val encodedUserId: String?
            if (finStoreConfig.encryptUserId) {
                encodedUserId = SdkUtils.getInstance().encodeContentBySM(userId)
                userId = null
            } else {
                encodedUserId = null
            }

            val apiService = ApiClientProvider.getApi()
            val finStoreConfigJson = gSon.toJson(finStoreConfig)
            // A null appId throws here, synchronously inside invoke, before any request is sent.
            val body = UserCryptoKeyReq(
                Objects.requireNonNull(finAppInfo.appId)!!,
                userId,
                encodedUserId,
            )
            // generateSign is called on the finished body, using the store's sdkSecret and
            // cryptType.
            body.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            // The store config travels as a JSON string next to the body; enqueue returns at once
            // and the outcome arrives later through KeyRequestCallback.
            apiService.requestUserCryptoKey(finStoreConfigJson, body)
                .enqueue(KeyRequestCallback(::handleOnFailure, ::handleOnKey))
        }
    }

    /**
     * Adapts Retrofit's two callbacks to two plain functions: every outcome ends in exactly one
     * call to onKey or onFailed.
     */
    class KeyRequestCallback(
        private val onFailed: (errorCode: Int, errorMsg: String?) -> Unit,
        private val onKey: (key: UserCryptoKey) -> Unit
    ) : Callback<ApiResponse<UserCryptoKeyResp>> {
        override fun onResponse(
            call: Call<ApiResponse<UserCryptoKeyResp>>,
            response: Response<ApiResponse<UserCryptoKeyResp>>
        ) {
            // A 2xx reply whose data is null still counts as a failure, with code -1.
            if (response.isSuccessful) {
                val respData = (response.body() as ApiResponse<UserCryptoKeyResp>).data
                if (respData != null) {
                    onKey(UserCryptoKey(
                        encryptKey = respData.encryptKey,
                        iv = respData.iv,
                        version = respData.version,
                        expireTime = respData.expireTime
                    ))
                } else {
                    onFailed(-1, "UserCryptoKeyResp is null")
                }
            } else {
                FLog.d("RestUtil", "response is not successful:$response")
                // For a non-2xx reply, ApiError's code and message are forwarded unchanged.
                val apiError = ApiError.convert(response)
                val errorMsg = apiError.errorMsg
                Throwable(if (errorMsg.isBlank()) apiError.bodyError else errorMsg)
                onFailed(apiError.errorCode, apiError.errorMsg)
            }
        }

        /**
         * A transport failure yields code -1 and a null message, so the caller's fail text reads
         * "-1 null".
         */
        override fun onFailure(call: Call<ApiResponse<UserCryptoKeyResp>>, t: Throwable) {
            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
            onFailed(-1, null)
        }
    }

    /**
     * Skips any field named appJson, packages or info, whatever class declares it; shouldSkipClass
     * never excludes a whole class.
     */
    class GsonExclusionFilter : ExclusionStrategy {
        override fun shouldSkipField(fieldAttributes: FieldAttributes): Boolean {
            return fieldAttributes.name == "appJson"
                    || fieldAttributes.name == "packages"
                    || fieldAttributes.name == "info"
        }

        override fun shouldSkipClass(aClass: Class<*>): Boolean {
            return false
        }
    }
}
