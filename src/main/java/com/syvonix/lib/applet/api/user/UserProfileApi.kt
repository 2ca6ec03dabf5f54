/*
 * Serves getUserProfile by first asking the user for the scope.userInfo scope, then forwarding the
 * request through invokeAidlServerApi. A denied scope ends in an auth failure. If no
 * userProfileHandlerClass is configured, the call ends as unimplemented before any AIDL call.
 * Otherwise the applet's info is serialized with Gson, leaving out three fields, and sent with the
 * appId. The reply arrives on an IpcCallback and is turned into a JSONObject for the applet's
 * callback, or into a failure.
 */
package com.syvonix.lib.applet.api.user

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.api.authDeny
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONException
import org.json.JSONObject

internal class UserProfileApi(private val host: Host) : BaseApi(host.activity) {
    override fun apis(): Array<String> {
        return arrayOf("getUserProfile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getUserProfile" -> requestUserProfile(event, callback)
        }
    }

    private fun requestUserProfile(api: String, callback: ICallback) {
        // A new scope manager is built on each call for this applet's id.
        val appletScopeManager = AppletScopeManager(context, host.appId)
        val request = ScopeRequest()
        request.addScope("scope.userInfo")
        request.alwaysRequest = true
        appletScopeManager.requestScope(host, request) { result ->
            if (!result) {
                authDeny(callback, api)
                return@requestScope
            }


            // A null or empty handler class name stops the call here, so the AIDL server is never
            // contacted.
            if (host.finAppConfig.userProfileHandlerClass.isNullOrEmpty()) {
                callback.apiUnimplemented(api)
                return@requestScope
            }
            host.invokeAidlServerApi("getUserProfile") { message ->
                val finAppInfo = host.finAppInfo
                // Serialize the app info without its large package and config fields
                val finAppInfoJson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
                    override fun shouldSkipField(field: FieldAttributes): Boolean {
                        return field.name == "appJson" ||
                                field.name == "packages" ||
                                field.name == "info"
                    }

                    // Filtering is done per field only; no class is ever skipped as a whole.
                    override fun shouldSkipClass(c: Class<*>): Boolean {
                        return false
                    }
                }).create().toJson(finAppInfo)
                // Only the length of the serialized info is logged, not its contents.
                FLog.i(
                    "InnerApi",
                    "AIDL-getUserProfile-appId:${host.appId}, finAppInfoJson.length:${finAppInfoJson.length}"
                )
                // A non-null result is parsed as JSON. Malformed text or a null result becomes a
                // generic failure.
                message.getUserProfile(host.appId, finAppInfoJson, object : IpcCallback.Stub() {
                    override fun onSuccess(result: String?) {
                        val json = result?.let {
                            try {
                                JSONObject(it)
                            } catch (e: JSONException) {
                                null
                            }
                        }
                        if (json != null) {
                            callback.onSuccess(json)
                        } else {
                            callback.onFail(apiFail(api))
                        }
                    }

                    // A cancel from the AIDL side leaves the applet's callback uncalled.
                    override fun onCancel() {
                        // no-op
                    }

                    // The code is ignored; a non-empty reason is passed into the failure,
                    // otherwise a generic failure is sent.
                    override fun onFail(code: Int, reason: String?) {
                        if (reason.isNullOrEmpty()) {
                            callback.onFail(apiFail(api))
                        } else {
                            callback.onFail(apiFail(api, reason))
                        }
                    }
                })
            }
        }
    }
}
