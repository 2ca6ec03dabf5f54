/*
 * Sends applet navigation requests from the JS side to another process. Each method checks its
 * JSON params, reports bad input with fail(callback, ...), then calls host.invokeAidlServerApi,
 * whose lambda receives the remote interface as it. navigateBack, navigateTo and
 * navigateToAppletFromQrCode report success as soon as the remote call returns, while
 * navigateToMiniProgram waits for an IpcCallback and forwards its outcome on the main thread. A
 * RemoteException thrown by the call itself becomes "fail to navigate". The methods share
 * host.finAppInfo, which navigateBack changes, and a lazily built Gson.
 */
package com.syvonix.lib.applet.api.applet

import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.FinAppletLoader
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

class AppletNavigateModuleHandler(private val host: Host) {

    companion object {
        private const val TAG = "AppletNavigateModuleHandler"
    }

    /**
     * Created on first use; only navigateToMiniProgram touches it, to parse extraData and to
     * serialize StartParams.
     */
    private val gSon: Gson by lazy {
        Gson()
    }

    fun navigateBack(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", NavigationApi.NAVIGATE_BACK_MINI_PROGRAM, param))
        val fromAppId = host.finAppInfo.fromAppId
        // A null or blank fromAppId ends the call with a failure before any remote request is
        // made.
        if (fromAppId.isNullOrBlank()) {
            FLog.d(TAG, "navigateBackMiniProgram fromAppId is " + fromAppId)
            fail(callback, "not MiniProgram can navigate back")
            return
        }
        // opt gives null when the key is absent, and then the text "{}" is sent; otherwise the
        // value's toString is sent, so a JSONObject goes as its JSON text.
        val extraData = param.opt("extraData")
        host.invokeAidlServerApi("navigateBackApp") {
            try {
                it.navigateBackApp(
                        host.appId,
                        extraData?.toString() ?: "{}",
                        fromAppId
                )
                // Cleared only after navigateBackApp returns without throwing, so a second
                // navigateBack then fails the blank check above; a RemoteException leaves
                // fromAppId as it was.
                host.finAppInfo.fromAppId = null
                callback.onSuccess(null)
                (host.appletHome as FinAppletLoader).setServiceConnected(true)
            } catch (e: RemoteException) {
                e.printStackTrace()
                fail(callback, "fail to navigate")
            }
        }
    }

    fun navigateTo(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", NavigationApi.NAVIGATE_TO_MINI_PROGRAM, param))

        if (param.isEmpty()) {
            fail(callback, "param is null")
            return
        }

        // optString returns an empty string for a missing key, so an absent appId fails here.
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            fail(callback, "invalid appId")
            return
        }
        if (appId == host.appId) {
            fail(callback, "can not navigate to  myself")
            return
        }

        val info = param.optString("info")
        if (TextUtils.isEmpty(info)) {
            fail(callback, "info is null")
            return
        }

        host.invokeAidlServerApi("navigateToApp") {
            try {
                // This host's keep-alive, preload and force-update settings are forwarded
                // unchanged; success is reported once the call returns, not when the target has
                // opened.
                it.navigateToApp(appId, info, host.isKeepAlive(), host.isPreload(), host.finAppInfo.isForceUpdate)
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                fail(callback, "fail to navigate")
            }
        }
    }

    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", NavigationApi.NAVIGATE_TO_MINI_PROGRAM, param))

        if (param.isEmpty()) {
            fail(callback, "param is null")
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            fail(callback, "invalid appId")
            return
        }
        val selfAppId = host.appId
        if (appId == selfAppId) {
            fail(callback, "can not navigate to  myself")
            return
        }

        val rawPath = param.optString("path")
        // optString turns a JSON null into the text "null", so {"path": null} is treated like a
        // missing path and becomes an empty string.
        val path = if (rawPath != "null") {
            rawPath
        } else {
            ""
        }

        val queryMap: HashMap<String, String> = HashMap()
        // Splits at the first question mark: "pages/a?x=1&y=2" gives path "pages/a" and query
        // "x=1&y=2", while "pages/a" keeps the whole string as path and leaves the query key
        // unset, so queryMap["query"] is null below.
        queryMap["path"] = path.substringBefore("?", path)

        val query = path.substringAfter("?", "")
        if (query.isNotEmpty()) {
            queryMap["query"] = query
        }

        val startInfo = JsonObject()
        // startParams中带上当前小程序的appId
        startInfo.add("appId", JsonPrimitive(selfAppId))

        val extraData = param.opt("extraData")
        if (extraData != null) {
            try {
                // extraData is re-parsed into a Gson tree so it nests as JSON inside startInfo
                // rather than as a quoted string; a JsonParseException ends the call with "invalid
                // extraData" before any remote request.
                startInfo.add("extraData", gSon.fromJson(extraData.toString(), JsonElement::class.java))
            } catch (e: JsonParseException) {
                fail(callback, "invalid extraData")
                return
            }
        }

        // StartParams bundles the path, the query (null when the path had none) and startInfo;
        // gSon.toJson turns it into the string sent across the process boundary.
        val startParams = FinAppInfo.StartParams(
                queryMap["path"],
                queryMap["query"],
                null,
                startInfo
        )

        host.invokeAidlServerApi("navigateToApp") {
            try {
                val finAppInfo = host.finAppInfo
                val finAppConfig = finAppInfo.finStoreConfig
                val apiServerUrl = finAppConfig?.apiServer
                // finStoreConfig or its apiServer may be null; a null or empty server picks the
                // shorter overload, otherwise the server URL and this applet's own id are sent as
                // well.
                if (apiServerUrl.isNullOrEmpty()) {
                    it.navigateToApp(
                            finAppInfo.requestType,
                            appId,
                            gSon.toJson(startParams),
                            finAppInfo.extraData,
                            host.isKeepAlive(),
                            host.isPreload(),
                            finAppInfo.isForceUpdate,
                            object : IpcCallback.Stub() {
                                override fun onSuccess(result: String?) {
                                    // Stub methods are called from the other process on a binder
                                    // thread, so the result is posted to the main thread before
                                    // the callback is touched.
                                    MainThreadHandler.post {
                                        var json: JSONObject? = null
                                        try {
                                            // A null or non-object result makes the JSONObject
                                            // constructor throw; the exception is swallowed and
                                            // success is still reported, with null as the value.
                                            json = JSONObject(result ?: "")
                                        } catch (ex: Exception) {
                                        }
                                        callback.onSuccess(json)
                                    }
                                }

                                override fun onFail(errorCode: Int, errorMsg: String?) {
                                    MainThreadHandler.post {
                                        // errorCode is dropped; only the message reaches the
                                        // caller, with null sent as an empty string.
                                        fail(callback, errorMsg ?: "")
                                    }
                                }

                                override fun onCancel() {

                                }
                            })
                } else {
                    it.navigateToApp(
                            finAppInfo.requestType,
                            apiServerUrl,
                            appId,
                            gSon.toJson(startParams),
                            selfAppId,
                            finAppInfo.extraData,
                            host.isKeepAlive(),
                            host.isPreload(),
                            finAppInfo.isForceUpdate,
                            object : IpcCallback.Stub() {
                                override fun onSuccess(result: String?) {
                                    MainThreadHandler.post {
                                        var json: JSONObject? = null
                                        try {
                                            json = JSONObject(result ?: "")
                                        } catch (ex: Exception) {
                                        }
                                        callback.onSuccess(json)
                                    }
                                }

                                override fun onFail(errorCode: Int, errorMsg: String?) {
                                    MainThreadHandler.post {
                                        fail(callback, errorMsg ?: "")
                                    }
                                }

                                override fun onCancel() {

                                }
                            })
                }
            } catch (e: RemoteException) {
                // Only a RemoteException thrown by the call itself lands here; failures reported
                // later arrive through onFail.
                e.printStackTrace()
                fail(callback, "fail to navigate")
            }
        }
    }

    /**
     * With a null callback the outcome is only logged or printed; no appId check is made here and
     * the QR code text is passed on as given.
     */
    fun navigateToAppletFromQrCode(qrCode: String, callback: ICallback?) {
        FLog.i(TAG, "invoke navigateToAppletFromQrCode, qrCode: $qrCode")

        host.invokeAidlServerApi("navigateToAppByQrCode") {
            try {
                it.navigateToAppByQrCode(qrCode, host.isKeepAlive(), host.isPreload())
                callback?.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback?.let { cb -> fail(cb, "fail to navigate") }
            }
        }
    }

    /**
     * 退出小程序
     */
    fun exitMiniProgram(callback: ICallback) {
        FLog.e(TAG, "invoke mini-close")
        // Component hosts refuse to exit through this call.
        if (host.isComponent()) {
            fail(callback, "not supported")
            return
        }

        (host.appletHome as FinAppletLoader).setServiceConnected(true)

        // The finish request goes out 500 ms later on the main-thread handler, while onSuccess
        // below runs at once, so the caller hears success before finishRunningApplet is sent, and
        // a later RemoteException is only printed.
        MainThreadHandler.getHandler().postDelayed({
            host.invokeAidlServerApi("finishRunningApplet") {
                try {
                    it.finishRunningApplet(host.appId);
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }, 500)

        callback.onSuccess(null)
    }

    /**
     * Only a result code other than RESULT_OK produces a reply, through cancelAsFail; RESULT_OK
     * returns without calling the callback here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        when (resultCode) {
            Activity.RESULT_OK -> {
            }
            else -> {
                cancelAsFail(callback)
            }
        }
    }
}
