/*
 * Routes JavaScript SDK calls from a web view to native handlers, and answers the two bridge names
 * "invokeMiniProgramAPI" and "jssdkConfig". An "invokeMiniProgramAPI" call carries a JSON object
 * whose "name" picks the operation and whose "arg" holds its parameters. Built-in names are turned
 * into small JSON arguments for module handlers that are created lazily. Any other name is looked
 * up in the injected IApi list, and its result is wrapped so that errMsg carries the bridge name.
 * Lifecycle and activity-result events are forwarded to every injected api in list order, and
 * "jssdkConfig" uses either a local config handler or the AIDL server.
 */
package com.syvonix.lib.applet.api.appinfo

import android.content.Intent
import android.os.RemoteException
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApiHandler.ApiCallback
import com.syvonix.lib.applet.api.ApiRegistry.BridgeCallback
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiMsg
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.file.FileModuleHandler
import com.syvonix.lib.applet.api.media.ImageModuleHandler
import com.syvonix.lib.applet.api.applet.AppletNavigateModuleHandler
import com.syvonix.lib.applet.api.network.DownloadModuleHandler
import com.syvonix.lib.applet.api.network.RequestModuleHandler
import com.syvonix.lib.applet.api.setting.AuthorizeApi
import com.syvonix.lib.applet.api.storage.StorageApi
import com.syvonix.lib.applet.api.storage.StorageModuleHandler
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.ReflectUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the activity, the host and the injected apis, and adds a name index over those apis. It
 * handles the page navigation, storage, file, image, request and message operations itself.
 */
internal class WebModuleApi(
    private val activity: FragmentActivity,
    private val host: Host,
    private val apis: List<IApi>
) : ApiHandler(activity) {
    /**
     * Forwards onCreate to each injected api in list order. The lazy module handlers are not
     * created here.
     */
    override fun onCreate() {
        apis.forEach {
            it.onCreate()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        apis.forEach {
            it.onNewIntent(intent)
        }
    }

    override fun onResume() {
        apis.forEach {
            it.onResume()
        }
    }

    override fun onPause() {
        apis.forEach {
            it.onPause()
        }
    }

    override fun onDestroy() {
        apis.forEach {
            it.onDestroy()
        }
    }

    /**
     * Codes 1017 and 1018 go only to the image handler and are not seen by the injected apis.
     * Every other code is offered to all apis. The registry hands the callback only to the handler
     * whose call started the activity (null to the others), so the image handler answers only then.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback?) {
        when (requestCode) {
            1017, 1018 -> callback?.let {
                imageModuleHandler.onActivityResult(requestCode, resultCode, intent, it)
            }
            else -> apis.forEach {
                it.onActivityResult(requestCode, resultCode, intent, callback)
            }
        }
    }

    /**
     * Each handler is built on its first use from a dispatch method, so a handler for an operation
     * that is never called is never created.
     */
    private val fileModuleHandler: FileModuleHandler by lazy {
        FileModuleHandler(activity, host)
    }
    private val downloadModuleHandler: DownloadModuleHandler by lazy {
        DownloadModuleHandler(host)
    }
    private val imageModuleHandler: ImageModuleHandler by lazy {
        ImageModuleHandler(host)
    }
    private val appletNavigateModuleHandler: AppletNavigateModuleHandler by lazy {
        AppletNavigateModuleHandler(host)
    }
    private val storageModuleHandler: StorageModuleHandler by lazy {
        StorageModuleHandler(host, StorageApi(host))
    }
    private val requestModuleHandler: RequestModuleHandler by lazy {
        RequestModuleHandler(host)
    }

    /**
     * Maps each API name to the injected api that declared it. If two apis declare the same name,
     * the later one in the list wins because its assignment overwrites the earlier entry.
     */
    private val apiMap = mutableMapOf<String, IApi>()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below apiMap. Otherwise the map would still be null when it is filled.
     */
    init {
        apis.forEach {
            it.apis().forEach { api ->
                apiMap[api] = it
            }
        }
    }

    /**
     * These are the only names onInvokeAsync reacts to. Names resolved through apiMap are reached
     * only inside an "invokeMiniProgramAPI" call.
     */
    override fun apis(): Array<String> {
        return arrayOf("invokeMiniProgramAPI", "jssdkConfig")
    }

    /**
     * Expects json of the form {"name": "...", "arg": {...}}. An empty object or a blank name
     * fails at once, without a payload.
     */
    private fun handleInvokeMiniProgramApi(name: String, json: JSONObject, callback: ApiCallback) {
        if (json.length() < 1) {
            callback.onFail()
            return
        }
        val apiName = json.optString("name")
        if (apiName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // A component host has no page stack of its own, so all five page-navigation names fail
        // here before dispatch.
        if (host.isComponent()) {
            when (apiName) {
                "navigateTo",
                "navigateBack",
                "redirectTo",
                "switchTab",
                "reLaunch" -> {
                    callback.onFail()
                    return
                }
            }
        }
        // "close" and "exitMiniProgram" share one handler. "authorize" receives the whole json
        // rather than only its "arg".
        when (apiName) {
            "navigateTo" -> navigateTo(json, callback)
            "navigateBack" -> navigateBack(json, callback)
            "redirectTo" -> redirectTo(json, callback)
            "switchTab" -> switchTab(json, callback)
            "reLaunch" -> reLaunch(json, callback)
            "getEnv" -> getEnv(callback)
            "postMessage" -> postMessage(json, callback)
            "getAppletInfo" -> getAppletInfo(callback)
            "downloadFile" -> downloadFile(name, json, callback)
            "openDocument" -> openDocument(json, callback)
            "chooseImage" -> chooseImage(json, callback)
            "getLocalImgData" -> getLocalImgData(json, callback)
            "close",
            "exitMiniProgram" -> closeMiniProgram(callback)
            "navigateToMiniProgram" -> navigateToMiniProgram(json, callback)
            "navigateBackMiniProgram" -> navigateBackMiniProgram(json, callback)
            "canGoBack" -> getCanGoBack(callback)
            "canNavigateBack" -> canNavigateBack(callback)
            "setNavigationBarTitle" -> setNavigationBarTitle(json, callback)
            "setStorage" -> setStorage(json, callback)
            "getStorageInfo" -> getStorageInfo(callback)
            "getStorage" -> getStorage(json, callback)
            "removeStorage" -> removeStorage(json, callback)
            "clearStorage" -> clearStorage(callback)
            "request" -> request(json, callback)
            "authorize" -> invokeHostApi(json, callback)
            else -> {
                // Names not built in are served only if some injected api declared them, and an
                // unknown name fails without a payload.
                if (apiMap.keys.contains(apiName)) {
                    val api = apiMap[apiName]
                    // Adapts the injected api's ICallback onto the bridge callback. Both cancel
                    // variants are reported as failures, and every result passes through
                    // assembleResult. startActivityForResult goes straight to the activity rather
                    // than through the bridge callback.
                    val wrapper = object : ICallback {
                        override fun onSuccess(data: JSONObject?) {
                            callback.onSuccess(assembleResult(data, apiName, "ok"))
                        }

                        override fun onFail(data: JSONObject?) {
                            callback.onFail(assembleResult(data, apiName, "fail"))
                        }

                        override fun onFail() {
                            onFail(null)
                        }

                        override fun onCancel() {
                            onFail(null)
                        }

                        override fun onCancel(data: JSONObject?) {
                            onFail(data)
                        }

                        override fun getEvent(): Event {
                            return callback.event
                        }

                        override fun startActivity(intent: Intent) {
                            callback.startActivity(intent)
                        }

                        override fun startActivityForResult(intent: Intent, requestCode: Int) {
                            activity.startActivityForResult(intent, requestCode)
                        }

                        // Rewrites errMsg so the JS side sees the bridge name. With null data and
                        // status "ok", the result is {"errMsg":"invokeMiniProgramAPI:ok"}. With
                        // errMsg "getFoo:fail x" and name "getFoo", the result is
                        // "invokeMiniProgramAPI:fail x". The passed object is changed in place,
                        // and replace changes every occurrence of the name.
                        private fun assembleResult(json: JSONObject?, name: String, status: String): JSONObject {
                            val result = json ?: JSONObject()
                            try {
                                if (!result.has("errMsg")) {
                                    result.put("errMsg", String.format("%s:%s", "invokeMiniProgramAPI", status))
                                } else {
                                    result.put("errMsg", result.getString("errMsg").replace(name, "invokeMiniProgramAPI"))
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                FLog.e("Api", "assemble result exception!", e)
                            }
                            return result
                        }
                    }
                    // The "arg" object from the incoming json is changed in place, not copied. A
                    // missing "arg" becomes an empty object, so the api always receives the
                    // invokeByJSSDK flag.
                    val arg: JSONObject = (json.optJSONObject("arg") ?: JSONObject()).apply {
                        put("invokeByJSSDK", true)
                    }
                    // Only AppletApi also receives the host's appId. SyncApi and every other api
                    // get the same three-argument call.
                    when (api) {
                        is AppletApi -> api.invoke(host.appId, apiName, arg, wrapper)
                        is SyncApi -> {
                            api?.invoke(apiName, arg, wrapper)
                        }
                        else -> api?.invoke(apiName, arg, wrapper)
                    }
                } else {
                    callback.onFail()
                }
            }
        }
    }

    /**
     * If name or json is null, this returns without touching the callback, so the caller gets no
     * answer. A name outside apis() is ignored in the same way.
     */
    override fun onInvokeAsync(name: String?, json: JSONObject?, callback: ApiCallback) {
        if (json == null || name == null) {
            return
        }
        if (name == "invokeMiniProgramAPI") {
            handleInvokeMiniProgramApi(name, json, callback)
        } else if (name == "jssdkConfig") {
            getJssdkConfig(name, json, callback)
        }
    }

    /**
     * Success is reported at once, before the delayed finish runs. The finish request goes to the
     * AIDL server 500 ms after finishApplet, and a RemoteException there is only printed.
     */
    private fun closeMiniProgram(callback: ICallback) {
        FLog.e("WebModule", "invoke mini-close")
        host.finishApplet()
        MainThreadHandler.getHandler().postDelayed({
            host.invokeAidlServerApi("finishRunningApplet") {
                try {
                    it.finishRunningApplet(host.appId)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }, 500L)
        callback.onSuccess(null)
    }

    /**
     * Every null field of the app info is sent as an empty string. "path" is the current page url,
     * or empty when there is no current page. Any exception while building the result becomes a
     * plain failure.
     */
    private fun getAppletInfo(callback: ICallback) {
        val finAppInfo = host.finAppInfo
        try {
            val data = JSONObject()
                .put("appId", finAppInfo.appId ?: "")
                .put("appTitle", finAppInfo.appTitle ?: "")
                .put("appAvatar", finAppInfo.appAvatar ?: "")
                .put("appDescription", finAppInfo.appDescription ?: "")
                .put("appThumbnail", finAppInfo.appThumbnail ?: "")
                .put("userId", finAppInfo.userId ?: "")
                .put("path", host.currentPage?.url ?: "")
            callback.onSuccess(data)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Always reports miniprogram true unless building the JSON throws.
     */
    private fun getEnv(callback: ICallback) {
        try {
            callback.onSuccess(JSONObject().put("miniprogram", true))
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Rewrites a page url into the html form before forwarding it. For pagePath
     * "pages/a/index?x=1", getPath returns "pages/a/index", then rest is "?x=1" and newUrl is
     * "pages/a/index.html?x=1".
     */
    private fun navigateByUrl(name: String, json: JSONObject, callback: ICallback) {
        // "arg" is required for every navigation name, including navigateBack, whose argument is
        // then forwarded unchanged.
        val arg = json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        if (name != "navigateBack") {
            val url = arg.optString("url")
            FLog.d("WebModule", "onPageEvent url : $url")
            if (url.isNullOrBlank()) {
                callback.onFail()
                return
            }

            // Strips one leading slash, so "/pages/a/index?x=1" becomes "pages/a/index?x=1" before
            // the lookup.
            val pagePath = url.removePrefix("/")
            val path = AppConfig.getPath(pagePath)
            FLog.d("WebModule", "onPageEvent path : $path")
            // A blank result means the url names no page.
            if (path.isBlank()) {
                callback.onFail()
                return
            }
            // removePrefix returns pagePath unchanged when path is not its prefix, and then the
            // whole pagePath is appended after ".html".
            val rest = pagePath.removePrefix(path)
            FLog.d("WebModule", "onPageEvent rest : $rest")
            val newUrl = AppConfig.getPath(path) + ".html" + rest

            // If writing the new url throws, the error is only printed and the original arg is
            // forwarded as it was.
            try {
                arg.put("url", newUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The navigation name becomes the service event name and arg's JSON text its payload. The
        // callback is passed on, so the service side reports the result.
        host.notifyServiceEvent(name, arg.toString(), false, callback)
    }

    private fun navigateTo(json: JSONObject, callback: ICallback) {
        navigateByUrl("navigateTo", json, callback)
    }

    private fun navigateBack(json: JSONObject, callback: ICallback) {
        navigateByUrl("navigateBack", json, callback)
    }

    private fun switchTab(json: JSONObject, callback: ICallback) {
        navigateByUrl("switchTab", json, callback)
    }

    private fun reLaunch(json: JSONObject, callback: ICallback) {
        navigateByUrl("reLaunch", json, callback)
    }

    private fun redirectTo(json: JSONObject, callback: ICallback) {
        navigateByUrl("redirectTo", json, callback)
    }

    /**
     * Only "url" and "header" are copied. optString turns a missing key into "" and an object
     * header into its JSON text. The name passed on is the bridge name "invokeMiniProgramAPI".
     */
    private fun downloadFile(name: String, json: JSONObject, callback: ICallback) {
        val arg = json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            val downloadJson = JSONObject()
            downloadJson.put("url", arg.optString("url"))
            downloadJson.put("header", arg.optString("header"))
            downloadModuleHandler.downloadFile(name, downloadJson, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * A missing filePath or fileType reaches the file handler as "".
     */
    private fun openDocument(json: JSONObject, callback: ICallback) {
        val arg = json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            val fileJson = JSONObject()
            fileJson.put("filePath", arg.optString("filePath"))
            fileJson.put("fileType", arg.optString("fileType"))
            fileModuleHandler.openDocument(fileJson, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * A missing count becomes 0 through optInt. A missing sizeType or sourceType is null, and
     * org.json's put with null leaves that key out of chooseArg.
     */
    private fun chooseImage(json: JSONObject, callback: ApiCallback) {
        FLog.d("WebModule", "chooseImage param=$json")
        val arg = json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            val chooseArg = JSONObject()
            chooseArg.put("count", arg.optInt("count"))
            chooseArg.put("sizeType", arg.optJSONArray("sizeType"))
            chooseArg.put("sourceType", arg.optJSONArray("sourceType"))
            imageModuleHandler.chooseImage("invokeMiniProgramAPI", chooseArg, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Only "path" is passed to the image handler, and a missing path is sent as "".
     */
    private fun getLocalImgData(json: JSONObject, callback: ICallback) {
        val arg = json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            val localImgArg = JSONObject()
            localImgArg.put("path", arg.optString("path"))
            imageModuleHandler.getImageData(localImgArg, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * The presence of "arg" is checked, but the whole json, including "name", goes to the navigate
     * handler. navigateBackMiniProgram below follows the same pattern.
     */
    private fun navigateToMiniProgram(json: JSONObject, callback: ICallback) {
        json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            appletNavigateModuleHandler.navigateToMiniProgram(json, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun navigateBackMiniProgram(json: JSONObject, callback: ICallback) {
        json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            appletNavigateModuleHandler.navigateBack(json, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Answers from the host's own navigation state, not from the web view.
     */
    private fun canNavigateBack(callback: ICallback) {
        val canNavigateBack = host.canNavigateBack()
        val result = JSONObject()
        result.put("canNavigateBack", canNavigateBack)
        callback.onSuccess(result)
    }

    /**
     * Reports whether the current page shows its html web layout, and false when there is no
     * current page.
     */
    private fun getCanGoBack(callback: ICallback) {
        val isHtmlWebLayoutVisible = host.currentPage?.isHtmlWebLayoutVisible() ?: false
        val result = JSONObject()
        result.put("canGoBack", isHtmlWebLayoutVisible)
        callback.onSuccess(result)
    }

    /**
     * Forwards the whole json text, "name" included, with no check on "arg".
     */
    private fun setNavigationBarTitle(json: JSONObject, callback: ICallback) {
        host.notifyServiceEvent("setNavigationBarTitle", json.toString(), false, callback)
    }

    /**
     * Every storage method except getStorageInfo and clearStorage requires an "arg" object.
     * setStorage and getStorage also pass the bridge name, while the other three do not.
     */
    private fun setStorage(json: JSONObject, callback: ICallback) {
        val arg = json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        storageModuleHandler.setStorage("invokeMiniProgramAPI", arg, callback)
    }

    private fun getStorageInfo(callback: ICallback) {
        storageModuleHandler.getStorageInfo(callback)
    }

    private fun getStorage(json: JSONObject, callback: ICallback) {
        val arg = json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        storageModuleHandler.getStorage("invokeMiniProgramAPI", arg, callback)
    }

    private fun removeStorage(json: JSONObject, callback: ICallback) {
        val arg = json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        storageModuleHandler.removeStorage(arg, callback)
    }

    private fun clearStorage(callback: ICallback) {
        storageModuleHandler.clearStorage(callback)
    }

    /**
     * A missing "arg" fails at once. Otherwise the request handler gets the bridge name and the
     * raw "arg" object.
     */
    private fun request(json: JSONObject, callback: ICallback) {
        val arg = json.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        requestModuleHandler.request("invokeMiniProgramAPI", arg, callback)
    }

    private fun postMessage(json: JSONObject, callback: ICallback) {
        // Unwraps an ApiCallback to reach the BridgeCallback behind it. The id is 0 when the
        // callback is not a BridgeCallback, has no bridge, or its bridge is not a FinWebView.
        val webViewId = ((if (callback is ApiCallback) callback.unwrap() else callback) as? BridgeCallback)?.getBridge()?.let {
            if (it is FinWebView) it.getViewId() else 0
        } ?: 0
        // When "arg" is not a JSON object it is read as a string and sent as a JSON string.
        // Otherwise the object's JSON text is sent.
        val params = if (json.optJSONObject("arg") == null) {
            gSon.toJson(json.optString("arg"))
        } else {
            json.optString("arg")
        }
        // Success is reported right after sending, without waiting for any reply from the service
        // layer.
        host.sendToServiceJSBridge("onBindMessage", params, webViewId)
        callback.onSuccess(null)
    }

    /**
     * Authorization gets the whole json and the bridge name, not just "arg".
     */
    private fun invokeHostApi(json: JSONObject, callback: ICallback) {
        AuthorizeApi(host).authorize("invokeMiniProgramAPI", json, callback)
    }

    private fun getJssdkConfig(name: String, json: JSONObject, callback: ApiCallback) {
        // Checks through reflection whether the configured handler provides getJSSDKConfig. Only
        // when the handler exists and has the method is the request answered in-process. Otherwise
        // it goes to the AIDL server.
        val hasGetJSSDKConfigFun = ReflectUtils.canCompatibleWithOldVersion(FinAppProcessClient.appletConfigHandler, "getJSSDKConfig")

        if (FinAppProcessClient.appletConfigHandler != null && hasGetJSSDKConfigFun) {
            FinAppProcessClient.appletConfigHandler!!.getJSSDKConfig(json, JssdkConfigCallback(callback))
        } else {
            host.invokeAidlServerApi("getJSSDKConfig") {
                // The IPC callbacks can arrive off the main thread, so each one posts its work to
                // the main thread before answering the bridge callback.
                it.invoke(json.toString(), object : IpcCallback.Stub() {
                    override fun onSuccess(data: String?) {
                        MainThreadHandler.post {
                            // A null reply becomes an empty data object, so the success payload
                            // always has a "data" key.
                            val dataJson = if (data != null) {
                                JSONObject(data)
                            } else {
                                JSONObject()
                            }
                            // The success shape is {"errMsg":"jssdkConfig:ok","data":{...}}, the
                            // same shape JssdkConfigCallback sends.
                            callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:ok").put("data", dataJson))
                        }
                    }

                    override fun onFail(code: Int, message: String?) {
                        MainThreadHandler.post {
                            // IPC failures report their code and message as a failure, whereas the
                            // in-process path below reports failure through onSuccess.
                            callback.onFail(apiMsg("code=$code, message=$message"))
                        }
                    }

                    override fun onCancel() {
                        MainThreadHandler.getHandler().post {
                            callback.cancelAsFail()
                        }
                    }
                })

            }
        }
    }

    /**
     * Answers the in-process config request on the main thread. Failure and cancel are still
     * delivered through onSuccess, and only the errMsg text, "jssdkConfig:fail" or
     * "jssdkConfig:fail cancel", tells them apart from a success.
     */
    class JssdkConfigCallback(private val callback: ApiCallback) : IAppletHandler.IAppletCallback {

        override fun onFailure() {
            MainThreadHandler.post {
                callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:fail"))
            }
        }

        override fun onCancel() {
            MainThreadHandler.post {
                callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:fail cancel"))
            }
        }

        override fun onSuccess(data: JSONObject?) {
            MainThreadHandler.post {
                // A null result becomes an empty data object, matching the IPC success shape.
                val dataJson = data ?: JSONObject()
                callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:ok").put("data", dataJson))
            }
        }
    }
}
