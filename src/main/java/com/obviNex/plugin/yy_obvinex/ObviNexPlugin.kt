/*
 * Connects a Flutter method channel named yy_obvinex to the applet SDK. Dart calls are dispatched
 * in onMethodCall to initialize the SDK, open applets by id or QR code, resume or close them, and
 * deliver custom API results. initialize must succeed before any applet can be opened: its success
 * callback sets Baidu privacy and map options, registers the custom API, share handlers and
 * lifecycle observer, and then sets the initialized flag that the open methods check. In the other
 * direction, custom API requests, share requests, collect queries and forward events are posted to
 * the main thread and sent over a channel, and replies come back through CallbackRegistry or
 * caller callbacks. The companion object holds process-wide state shared by every engine: the last
 * attached channel, the foreground activity tracked by activity lifecycle callbacks, and the last
 * resumable appId and taskId.
 */
package com.obviNex.plugin.yy_obvinex

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.vallelio.ActiveState
import app.vallelio.CallbackRegistry
import app.vallelio.EngineFactory
import app.vallelio.LifecycleBridge
import app.vallelio.ShareHandler
import app.vallelio.ShareHost
import com.baidu.location.LocationClient
import com.baidu.mapapi.SDKInitializer
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler
import com.syvonix.lib.applet.sdk.impl.DefaultAppletHandler
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

/**
 * YY ObviNex Flutter Plugin — Android 实现
 *
 * 职责：
 *  - [SDK 初始化]  initialize，对应 FinAppClient.init()
 *  - [小程序操作]  openApplet / openAppletByQrcode / resumeApplet / closeAllApplets
 *  - [自定义 API]  startAuth 转发到 Flutter，结果经 resolveCustomApi 回传
 *  - [分享]  shareAppMessage → ShareHost 分享页
 *  - [生命周期]  AppletLifecycleObserver → LifecycleBridge
 *
 * Flutter 端方法通道：  yy_obvinex
 */
class ObviNexPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Assigned in onAttachedToEngine. postCustomApi sends on this instance's channel, not on the
     * companion's hostChannel.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context from the engine binding. It is the fallback context for opening applets
     * and the only context used for sharing, and it is cleared on engine detach.
     */
    private var appContext: Context? = null
    /**
     * Preferred context for starting applets. It is null between detach and reattach, and then
     * appContext is used instead.
     */
    private var activity: Activity? = null
    /**
     * Set to true only in the init success callback and set back to false on init error. While it
     * is false, both open methods reject the call and closeAllApplets skips closeApplets.
     */
    private var initialized = false
    /**
     * Stops a second successful initialize on this instance from registering the custom API again.
     * It is set only after registerApi returns without throwing, so a failed attempt can be
     * retried.
     */
    private var customApisRegistered = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        // The channel name must match the one used on the Dart side, or no calls arrive.
        channel = MethodChannel(binding.binaryMessenger, "yy_obvinex")
        channel.setMethodCallHandler(this)
        // Publishes the channel to the companion as hostChannel, so the static post* emitters can
        // reach Dart without a plugin instance.
        setHostChannel(channel)
        LifecycleBridge.setChannel(channel)
        (binding.applicationContext as? Application)?.let { app ->
            registerShareLifecycle(app)
            // Runs only when the binding's context is an Application. registerShareLifecycle
            // ignores repeat calls, so attaching several engines adds the lifecycle callbacks only
            // once.
            ShareHost.install(app)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Seeds foregroundActivity directly, because an activity that resumed before
        // lifecycleTracker was registered never triggers onActivityResumed.
        foregroundActivity = binding.activity
        // After the first successful registration, this call returns at once because
        // shareRegistered is already true.
        binding.activity.application?.let { registerShareLifecycle(it) }
    }
    /**
     * Clears only the instance reference; the companion's foregroundActivity is updated solely by
     * lifecycleTracker.
     */
    override fun onDetachedFromActivityForConfigChanges() { activity = null }
    override fun onDetachedFromActivity() { activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Both references point to the recreated activity after a configuration change.
        activity = binding.activity; foregroundActivity = binding.activity
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // hostChannel is cleared here only when it is this engine's channel.
        if (hostChannel === channel) hostChannel = null
        channel.setMethodCallHandler(null)
        // Unlike hostChannel, the bridge channel is cleared without checking which engine set it.
        LifecycleBridge.setChannel(null)
        appContext = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Unknown names get notImplemented. uncoverAfterForward only acknowledges with true and
        // does no native work.
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "initialize" -> initialize(call, result)
            "openApplet" -> openApplet(call, result)
            "openAppletByQrcode" -> openAppletByQrcode(call, result)
            "resumeApplet" -> resumeApplet(call, result)
            "uncoverAfterForward" -> result.success(true)
            "resolveCustomApi" -> resolveCustomApi(call, result)
            "closeAllApplets" -> closeAllApplets(result)
            else -> result.notImplemented()
        }
    }

    // ═══ 1. SDK 初始化  FinAppClient.init() ═══

    private fun initialize(call: MethodCall, result: Result) {
        // Absent arguments become empty strings, so the single isEmpty check below covers both
        // missing and empty values.
        val sdkKey = call.argument<String>("sdkKey") ?: ""
        val sdkSecret = call.argument<String>("sdkSecret") ?: ""
        val apiServer = (call.argument<String>("apiServer") ?: "").trim('/')

        // All three are required even when storeConfigs is supplied, because buildStoreConfigs
        // falls back to them.
        if (sdkKey.isEmpty() || sdkSecret.isEmpty() || apiServer.isEmpty()) {
            result.error("INVALID_ARGS", "sdkKey / sdkSecret / apiServer must not be empty", null)
            return
        }

        // FinAppClient.init takes an Application, so init is refused when no context resolves to
        // one.
        val app = resolveApplication()
        if (app == null) {
            result.error("NO_CONTEXT", "Application unavailable", null)
            return
        }

        // An absent or empty apmServer falls back to the trimmed apiServer, and cryptType defaults
        // to "MD5".
        val apmServer = (call.argument<String>("apmServer") ?: "").ifEmpty { apiServer }
        val cryptType = call.argument<String>("cryptType") ?: "MD5"
        val storeConfigs = buildStoreConfigs(call, sdkKey, sdkSecret, apiServer, apmServer, cryptType)
        val userId = call.argument<String>("currentUserId") ?: ""
        val hideForwardMenu = call.argument<Boolean>("hideForwardMenu") ?: false

        val builder = FinAppConfig.Builder()
            .setFinStoreConfigs(storeConfigs)
        // A UIConfig is attached only when hiding is requested; otherwise the SDK keeps its
        // default UI settings.
        if (hideForwardMenu) {
            val uiConfig = FinAppConfig.UIConfig().apply { setHideForwardMenu(true) }
            builder.setUiConfig(uiConfig)
        }
        // The user id is set only when non-empty, so an empty string never reaches the builder.
        if (userId.isNotEmpty()) builder.setUserId(userId)
        // The handler is passed as a class, not an instance.
        builder.setShareAppletHandler(ShareHandler::class.java)
        val config = builder.build()

        // Exactly one of onSuccess or onError answers the Dart result. Each registration step in
        // onSuccess catches its own exceptions, so init is still reported as successful if one of
        // them fails.
        FinAppClient.init(app, config, object : FinCallback<Any?> {
            override fun onProgress(status: Int, info: String?) {}
            override fun onSuccess(value: Any?) {
                configureBaiduPrivacy(app)
                registerCustomApis(app)
                registerShareHandlers()
                registerLifecycleObserver()
                // The flag is set only after all four registration steps have run.
                initialized = true
                // storeCount is the size after invalid entries and duplicate servers were dropped,
                // or 1 when the default store was used.
                result.success(mapOf("success" to true, "message" to "ObviNex SDK initialized", "storeCount" to storeConfigs.size))
            }
            override fun onError(code: Int, error: String?) {
                // A failed re-initialize also turns the flag off, so the open methods reject calls
                // until a later init succeeds.
                initialized = false
                result.error("INIT_FAILED", error ?: "ObviNex SDK init failed", null)
            }
        })
    }

    // ═══ 2. 打开小程序  FinAppClient.appletApiManager ═══

    private fun openApplet(call: MethodCall, result: Result) {
        val appId = call.argument<String>("appId") ?: ""
        // Argument checks come before the init check, so a missing appId is reported as
        // INVALID_ARGS even before init.
        if (appId.isEmpty()) { result.error("INVALID_ARGS", "Missing appId", null); return }
        if (!initialized) { result.error("NOT_INITIALIZED", "ObviNex SDK not initialized", null); return }

        // The run block's return leaves openApplet itself after replying, so execution never
        // continues without a context.
        val context = activity ?: appContext ?: run { result.error("NO_CONTEXT", "Activity / context unavailable", null); return }

        val apiServer = call.argument<String>("apiServer") ?: ""
        val path = call.argument<String>("path") ?: ""
        val query = call.argument<String>("query") ?: ""

        // StartParams is built only if path or query is non-empty, and a missing half is passed as
        // null. For example, path "pages/a" with empty query gives StartParams("pages/a", null).
        val paramsMap = mutableMapOf<String, String>()
        if (path.isNotEmpty()) paramsMap["path"] = path
        if (query.isNotEmpty()) paramsMap["query"] = query
        val startParams: FinAppInfo.StartParams? = if (paramsMap.isNotEmpty()) FinAppInfo.StartParams(paramsMap["path"], paramsMap["query"]) else null

        val callback = OpenAppletCallback(result)
        val apiManager = FinAppClient.appletApiManager
        // Marked active before the SDK call. OpenAppletCallback sets it true again on success or
        // false on error.
        ActiveState.setActive(true)
        // A non-empty apiServer selects the overload that targets that server; otherwise the SDK's
        // configured stores are used.
        if (apiServer.isNotEmpty()) {
            apiManager.startApplet(context, apiServer, appId, null, startParams, callback)
        } else {
            apiManager.startApplet(context, appId, null, startParams, callback)
        }
    }

    private fun openAppletByQrcode(call: MethodCall, result: Result) {
        val qrcode = call.argument<String>("qrcode") ?: ""
        if (qrcode.isEmpty()) { result.error("INVALID_ARGS", "Missing qrcode", null); return }
        if (!initialized) { result.error("NOT_INITIALIZED", "ObviNex SDK not initialized", null); return }

        val context = activity ?: appContext ?: run { result.error("NO_CONTEXT", "Activity / context unavailable", null); return }
        // The same active-state handling as openApplet applies, with QrOpenCallback answering the
        // Dart result.
        ActiveState.setActive(true)
        FinAppClient.appletApiManager.startAppletByQrcode(context, qrcode, QrOpenCallback(result))
    }

    /** Flutter 端处理完自定义 API 后回传 startAuth 结果。 */
    private fun resolveCustomApi(call: MethodCall, result: Result) {
        // The requestId identifies the pending entry that CallbackRegistry completes.
        val requestId = call.argument<String>("requestId") ?: ""
        if (requestId.isEmpty()) {
            result.error("INVALID_ARGS", "requestId is required", null)
            return
        }
        // A missing ok flag completes the request as a failure.
        val ok = call.argument<Boolean>("ok") ?: false
        val errMsg = call.argument<String>("errMsg")
        @Suppress("UNCHECKED_CAST")
        val data = call.argument<Map<String, Any?>>("data")
        // The reply to Dart is success whenever requestId is non-empty; it carries nothing back
        // from complete.
        CallbackRegistry.complete(requestId, ok, data, errMsg)
        result.success(mapOf("success" to true))
    }

    private fun resumeApplet(call: MethodCall, result: Result) {
        // An empty appId is replaced by lastAppId inside resumeAppletTask.
        val appId = call.argument<String>("appId") ?: ""
        // Dart may send the taskId as Int or Long, and Number accepts both. A missing or
        // non-numeric value becomes -1, which resumeAppletTask replaces with lastTaskId.
        val taskId = (call.argument<Any>("taskId") as? Number)?.toInt() ?: -1
        val context = activity ?: appContext ?: run {
            // Without any context the resume is skipped and false is returned instead of an error.
            result.success(false)
            return
        }
        resumeAppletTask(context, appId, taskId)
        // The reply is true once resumeAppletTask has run, whichever of its three paths it took,
        // because that method returns nothing.
        result.success(true)
    }

    // ═══ 3. 关闭所有小程序  FinAppClient.appletApiManager ═══

    private fun closeAllApplets(result: Result) {
        try {
            // closeApplets runs only after a successful init, but ActiveState is reset to false in
            // both cases.
            if (initialized) {
                FinAppClient.appletApiManager.closeApplets()
            }
            ActiveState.setActive(false)
            result.success(true)
        } catch (e: Throwable) {
            Log.e("YyObvinexPlugin", "closeAllApplets failed", e)
            // Failures are reported as success(false), not as a channel error.
            result.success(false)
        }
    }

    // ═══ Helpers ═══

    private fun resolveApplication(): Application? {
        // appContext is tried first, then the activity's application context; with neither, the
        // result is null.
        val ctx = appContext ?: activity?.applicationContext ?: return null
        // Returns the context itself if it is an Application, otherwise its applicationContext if
        // that is one.
        return ctx as? Application ?: ctx.applicationContext as? Application
    }

    /**
     * 百度地图 / 定位 SDK 隐私同意，并指定小程序地图使用百度地图。
     */
    private fun configureBaiduPrivacy(context: Context) {
        // All five calls share one try, so an exception skips the remaining calls and is only
        // logged.
        try {
            MapSDKInitializer.setBaiduMapAgreePrivacy(context, true)
            MapSDKInitializer.setBaiduLocationAgreePrivacy(context, true)
            MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.BAIDU)
            LocationClient.setAgreePrivacy(true)
            SDKInitializer.setAgreePrivacy(context.applicationContext, true)
        } catch (t: Throwable) {
            Log.w("YyObvinexPlugin", "configure Baidu privacy / UsingMap failed", t)
        }
    }

    /** 注册 AppletLifecycleObserver 到 FinAppClient。 */
    private fun registerLifecycleObserver() {
        try {
            // The shared LifecycleBridge instance receives applet lifecycle events, and it
            // forwards them on the channel set in onAttachedToEngine.
            FinAppClient.appletApiManager.setAppletLifecycleObserver(LifecycleBridge.INSTANCE)
            Log.d("YyObvinexPlugin", "AppletLifecycleObserver registered")
        } catch (t: Throwable) {
            Log.e("YyObvinexPlugin", "register AppletLifecycleObserver failed", t)
        }
    }

    /**
     * 注册自定义 API（YyObvinexCustomApi），调用经主线程转发到 Flutter。
     * 在 initialize 成功后注册，保证此时 FinAppClient 已完成初始化。
     */
    private fun registerCustomApis(context: Context) {
        if (customApisRegistered) return
        try {
            // The lambda runs each time the applet calls the API; it hands the requestId and
            // params to postCustomApi.
            FinAppClient.extensionApiManager.registerApi(
                YyObvinexCustomApi(context) { requestId, params ->
                    postCustomApi(requestId, params)
                }
            )
            customApisRegistered = true
            Log.d("YyObvinexPlugin", "custom APIs registered: ${YyObvinexCustomApi.getApiNames().joinToString()}")
        } catch (t: Throwable) {
            Log.e("YyObvinexPlugin", "register custom APIs failed", t)
        }
    }

    private fun registerShareHandlers() {
        // Both handlers send shareAppMessage through the same main-thread post and then the 400 ms
        // delayed share.
        val appletHandler = object : DefaultAppletHandler() {
            override fun shareAppMessage(
                shareMessage: String,
                sharePage: Bitmap?,
                iAppletCallback: IAppletHandler.IAppletCallback
            ) {
                val msg = shareMessage
                Log.i("YyObvinexPlugin", "AppletHandler.shareAppMessage len=${msg.length}")
                // Posting to the main looper makes shareAppMessageDelayed run on the main thread,
                // whichever thread the SDK calls from.
                Handler(Looper.getMainLooper()).post {
                    shareAppMessageDelayed(msg, sharePage, iAppletCallback)
                }
            }
        }
        val openTypeHandler = object : IAppletOpenTypeHandler {
            // These open-type hooks all decline: the Boolean hooks return false, and the callback
            // hooks reply onCancel.
            override fun contact(json: JSONObject): Boolean = false
            override fun feedback(bundle: Bundle): Boolean = false
            override fun launchApp(appId: String?): Boolean = false
            override fun getPhoneNumber(iAppletCallback: IAppletHandler.IAppletCallback) {
                iAppletCallback.onCancel()
            }
            override fun chooseAvatar(iAppletCallback: IAppletHandler.IAppletCallback) {
                iAppletCallback.onCancel()
            }
            override fun shareAppMessage(
                shareMessage: String,
                sharePage: Bitmap?,
                iAppletCallback: IAppletHandler.IAppletCallback
            ) {
                val msg = shareMessage
                Log.i("YyObvinexPlugin", "OpenTypeHandler.shareAppMessage len=${msg.length}")
                Handler(Looper.getMainLooper()).post {
                    shareAppMessageDelayed(msg, sharePage, iAppletCallback)
                }
            }
        }
        // Each handler is set both on the api manager and on the FinAppClient property. Each is in
        // its own try, so one failure does not block the other.
        try {
            FinAppClient.appletApiManager.setAppletHandler(appletHandler)
            FinAppClient.appletHandler = appletHandler
            Log.d("YyObvinexPlugin", "shareAppMessage AppletHandler registered")
        } catch (t: Throwable) {
            Log.e("YyObvinexPlugin", "register AppletHandler share failed", t)
        }
        try {
            FinAppClient.appletApiManager.setAppletOpenTypeHandler(openTypeHandler)
            FinAppClient.appletOpenTypeHandler = openTypeHandler
            Log.d("YyObvinexPlugin", "shareAppMessage OpenTypeHandler registered")
        } catch (t: Throwable) {
            Log.e("YyObvinexPlugin", "register OpenTypeHandler share failed", t)
        }
    }

    private fun postCustomApi(requestId: String, params: Map<String, Any?>) {
        // Flutter channel calls must be made on the platform main thread, so the send is posted
        // there.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            // The method name is always "startAuth". The Dart reply only signals failures through
            // CustomApiResultHandler, and the actual result arrives later through
            // resolveCustomApi.
            channel.invokeMethod(
                "onCustomApi",
                mapOf("requestId" to requestId, "name" to "startAuth", "params" to params),
                CustomApiResultHandler(requestId)
            )
        }
    }

    /** 延后 400ms 再弹出分享页 */
    private fun shareAppMessageDelayed(
        shareMessage: String,
        sharePage: Bitmap?,
        iAppletCallback: IAppletHandler.IAppletCallback,
    ) {
        // Waits 400 ms on the main looper before calling shareViaSystemSheet; sharePage is not
        // used past this point.
        Handler(Looper.getMainLooper()).postDelayed({
            shareViaSystemSheet(shareMessage, iAppletCallback)
        }, 400)
    }

    /** 通过 ShareHost 分享小程序消息；文案为空时退回标题。 */
    private fun shareViaSystemSheet(
        shareMessage: String,
        iAppletCallback: IAppletHandler.IAppletCallback,
    ) {
        try {
            // Uses the built text, or the extracted title when the text is blank.
            var text = buildShareText(shareMessage)
            if (text.isBlank()) text = extractShareTitle(shareMessage)
            val title = extractShareTitle(shareMessage)
            // Without appContext, the applet gets onFailure and no share page opens.
            val ctx = appContext
            if (ctx == null) {
                Log.w("YyObvinexPlugin", "shareAppMessage: no Context")
                iAppletCallback.onFailure()
                return
            }
            Log.i("YyObvinexPlugin", "shareViaSystemSheet in-app title=$title textLen=${text.length}")
            ShareHost.share(ctx, text, title)
            // onSuccess is sent with an empty JSON object as soon as ShareHost.share returns
            // without throwing.
            iAppletCallback.onSuccess(JSONObject())
        } catch (t: Throwable) {
            Log.e("YyObvinexPlugin", "shareAppMessage failed", t)
            appContext?.let {
                // A short toast with the exception message appears only when appContext is still
                // available.
                android.widget.Toast.makeText(it, "分享失败: ${t.message}", android.widget.Toast.LENGTH_SHORT).show()
            }
            iAppletCallback.onFailure()
        }
    }

    /**
     * Fallback chain: params.title, then appTitle, then appName, then "小程序". optString yields ""
     * for missing keys, so {"appName":"X"} gives "X", and text that is not JSON gives "小程序".
     */
    private fun extractShareTitle(shareMessage: String): String {
        return try {
            val root = JSONObject(shareMessage)
            val params = root.optJSONObject("params")
            val title = params?.optString("title").orEmpty()
            val appTitle = root.optString("appTitle")
            val appName = root.optString("appName")
            title.ifBlank { appTitle }.ifBlank { appName }.ifBlank { "小程序" }
        } catch (_: Throwable) {
            "小程序"
        }
    }

    /**
     * Builds up to three lines: title, description and path, each with its own fallbacks. For
     * example, {"params":{"title":"T","path":"p"}} gives "T\np". With no fields, or with input
     * that is not JSON, the first 200 characters of the raw message are used.
     */
    private fun buildShareText(shareMessage: String): String {
        return try {
            val root = JSONObject(shareMessage)
            val params = root.optJSONObject("params")
            val title = params?.optString("title").orEmpty().ifBlank { root.optString("appTitle") }.ifBlank { "" }
            // The description tries params.desc, then params.description, then the root
            // appDescription.
            val desc = params?.optString("desc").orEmpty()
                .ifBlank { params?.optString("description").orEmpty() }
                .ifBlank { root.optString("appDescription") }
                .ifBlank { "" }
            // The path falls back to appStartParams.path at the root.
            val path = params?.optString("path").orEmpty()
                .ifBlank { root.optJSONObject("appStartParams")?.optString("path").orEmpty() }
                .ifBlank { "" }
            val lines = mutableListOf<String>()
            if (title.isNotEmpty()) lines.add(title)
            if (desc.isNotEmpty()) lines.add(desc)
            if (path.isNotEmpty()) lines.add(path)
            if (lines.isEmpty()) lines.add(shareMessage.take(200))
            lines.joinToString("\n")
        } catch (_: Throwable) {
            shareMessage.take(200)
        }
    }

    /**
     * An absent or empty list yields one store built from the top-level arguments. Otherwise each
     * entry needs a non-empty key, secret and server, and also uses its apiServer as its APM
     * server; cryptType is shared by all entries.
     */
    private fun buildStoreConfigs(
        call: MethodCall,
        defaultSdkKey: String,
        defaultSdkSecret: String,
        defaultApiServer: String,
        defaultApmServer: String,
        cryptType: String,
    ): List<FinStoreConfig> {
        val raw = call.argument<List<Any?>>("storeConfigs")
        if (raw == null || raw.isEmpty()) {
            return listOf(FinStoreConfig(defaultSdkKey, defaultSdkSecret, defaultApiServer, defaultApmServer, "/api/v1/mop/", "", cryptType))
        }
        val configs = mutableListOf<FinStoreConfig>()
        val seenServers = HashSet<String>()
        for (item in raw) {
            // Entries that are not maps are skipped silently.
            val map = item as? Map<*, *> ?: continue
            val sdkKey = map["sdkKey"]?.toString()?.trim().orEmpty()
            val sdkSecret = map["sdkSecret"]?.toString()?.trim().orEmpty()
            val apiServer = map["apiServer"]?.toString()?.trim()?.trim('/').orEmpty()
            if (sdkKey.isEmpty() || sdkSecret.isEmpty() || apiServer.isEmpty()) continue
            // HashSet.add returns false for a server already seen, so the first entry for a server
            // wins and later duplicates are dropped.
            if (!seenServers.add(apiServer)) continue
            configs.add(FinStoreConfig(sdkKey, sdkSecret, apiServer, apiServer, "/api/v1/mop/", "", cryptType))
        }
        // If every entry was rejected, the default top-level store is used, so the list is never
        // empty.
        return configs.ifEmpty {
            listOf(FinStoreConfig(defaultSdkKey, defaultSdkSecret, defaultApiServer, defaultApmServer, "/api/v1/mop/", "", cryptType))
        }
    }

    /**
     * onCustomApi 调用结果：Flutter 端出错或未实现时以失败结束该请求。
     */
    private class CustomApiResultHandler(
        private val requestId: String,
    ) : Result {
        /**
         * Ignored on purpose, because the outcome of a successful call arrives separately through
         * resolveCustomApi.
         */
        override fun success(result: Any?) {
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            Log.e("YyObvinexPlugin", "onCustomApi Flutter error: $errorCode $errorMessage")
            // A Dart error fails the pending request with a "startAuth:fail" message, so the
            // applet still gets an answer.
            CallbackRegistry.complete(requestId, false, null, "startAuth:fail ${errorMessage ?: errorCode}")
        }

        override fun notImplemented() {
            Log.e("YyObvinexPlugin", "onCustomApi not implemented on Flutter side")
            // Fails the pending request when Dart has no onCustomApi handler.
            CallbackRegistry.complete(requestId, false, null, "startAuth:fail handler not ready")
        }
    }

    /** openApplet 回调：转发到 Flutter Result */
    private class OpenAppletCallback(
        private val result: Result
    ) : FinCallback<Any?> {
        override fun onProgress(status: Int, info: String?) {}
        override fun onSuccess(value: Any?) {
            ActiveState.setActive(true)
            // EngineFactory.prepare runs only after a successful open.
            EngineFactory.prepare()
            // A null value is sent to Dart as an empty string.
            val data = value?.toString()
            result.success(mapOf("success" to true, "message" to "Applet opened", "data" to (data ?: "")))
        }
        override fun onError(code: Int, error: String?) {
            ActiveState.setActive(false)
            result.error("OPEN_FAILED", error ?: "Failed to open applet", null)
        }
    }

    /** 扫码打开回调 */
    private class QrOpenCallback(
        private val result: Result
    ) : FinCallback<Any?> {
        override fun onProgress(status: Int, info: String?) {}
        override fun onSuccess(value: Any?) {
            ActiveState.setActive(true)
            EngineFactory.prepare()
            // A null value is sent to Dart as an empty string.
            val data = value as String?
            result.success(mapOf("success" to true, "message" to "Applet opened from QR code", "data" to (data ?: "")))
        }
        override fun onError(code: Int, error: String?) {
            // A failed open marks the applet state inactive again.
            ActiveState.setActive(false)
            result.error("OPEN_FAILED", error ?: "Failed to open applet", null)
        }
    }

    companion object {
        /**
         * Channel of the most recently attached engine. It is cleared only by that same engine's
         * detach.
         */
        @Volatile private var hostChannel: MethodChannel? = null
        /**
         * Set on each resume. It is cleared only when that same activity, compared by identity,
         * pauses or is destroyed, so another activity pausing leaves it unchanged.
         */
        @Volatile private var foregroundActivity: Activity? = null
        /**
         * Marks that lifecycleTracker is registered, so it is registered at most once per process.
         */
        @Volatile private var shareRegistered = false

        /**
         * Shared main-thread handler that the companion's post* methods use to reach the channel.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        // 最近一次记录的 appId / taskId，resumeApplet 未传入时使用
        @Volatile private var lastAppId: String = ""
        /**
         * -1 means no task has been remembered yet; only positive ids are stored.
         */
        @Volatile private var lastTaskId: Int = -1

        private val lifecycleTracker = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) { foregroundActivity = activity }
            override fun onActivityPaused(activity: Activity) {
                if (foregroundActivity === activity) foregroundActivity = null
            }
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) {
                if (foregroundActivity === activity) foregroundActivity = null
            }
        }

        fun setHostChannel(channel: MethodChannel) {
            // The most recently attached engine's channel is kept, so host events are sent on
            // the channel of the engine that attached last.
            hostChannel = channel
        }

        /**
         * Double-checked locking: the volatile read is the fast path, and the recheck inside
         * synchronized stops two threads from both registering the callbacks.
         */
        fun registerShareLifecycle(app: Application) {
            if (shareRegistered) return
            synchronized(this) {
                if (shareRegistered) return
                app.registerActivityLifecycleCallbacks(lifecycleTracker)
                shareRegistered = true
                Log.d("YyObvinexPlugin", "ActivityLifecycleCallbacks registered for share")
            }
        }

        /**
         * Queues the emit on the main thread, because channel calls must be made there.
         */
        fun postQueryCollect(appId: String, callback: (Boolean, String?) -> Unit) {
            mainHandler.post {
                emitQueryCollect(callback, appId)
            }
        }

        fun postForwardToFriends(payload: Map<String, Any?>) {
            mainHandler.post {
                emitForwardToFriends(payload)
            }
        }

        fun postCollectMiniApp(appId: String, favorite: Boolean, callback: (Boolean, String?) -> Unit) {
            mainHandler.post {
                emitCollectMiniApp(callback, appId, favorite)
            }
        }

        /**
         * The callback gets (false, "") if no channel is attached or invokeMethod throws;
         * otherwise QueryCollectResultHandler answers it.
         */
        private fun emitQueryCollect(callback: (Boolean, String?) -> Unit, appId: String) {
            val channel = hostChannel
            if (channel == null) {
                Log.w("YyObvinexPlugin", "emitQueryCollect: host channel missing")
                callback(false, "")
                return
            }
            try {
                channel.invokeMethod(
                    "onQueryCollect",
                    mapOf("appId" to appId),
                    QueryCollectResultHandler(callback),
                )
            } catch (t: Throwable) {
                Log.w("YyObvinexPlugin", "emitQueryCollect failed", t)
                callback(false, "")
            }
        }

        /**
         * Fire-and-forget: there is no reply handler, and failures are only logged.
         */
        private fun emitForwardToFriends(payload: Map<String, Any?>) {
            val channel = hostChannel
            if (channel == null) {
                Log.w("YyObvinexPlugin", "emitForwardToFriends: host channel missing")
                return
            }
            try {
                channel.invokeMethod("onForwardToFriends", payload)
            } catch (t: Throwable) {
                Log.w("YyObvinexPlugin", "emitForwardToFriends failed", t)
            }
        }

        /**
         * Unlike the query path, failures pass a reason to the callback: "host channel missing" or
         * the exception message.
         */
        private fun emitCollectMiniApp(callback: (Boolean, String?) -> Unit, appId: String, favorite: Boolean) {
            val channel = hostChannel
            if (channel == null) {
                Log.w("YyObvinexPlugin", "emitCollectMiniApp: host channel missing")
                callback(false, "host channel missing")
                return
            }
            try {
                channel.invokeMethod(
                    "onCollectMiniApp",
                    mapOf("appId" to appId, "favorite" to favorite),
                    CollectResultHandler(callback),
                )
            } catch (t: Throwable) {
                Log.w("YyObvinexPlugin", "emitCollectMiniApp failed", t)
                callback(false, t.message)
            }
        }

        /** 按 taskId 将任务切到前台 */
        fun moveTaskToFront(context: Context, taskId: Int): Boolean {
            // Returns true whenever no exception is thrown. moveTaskToFront returns nothing, so
            // true does not confirm that the task actually moved; a SecurityException, for example
            // from a missing reorder permission, gives false.
            return try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION)
                Log.i("YyObvinexPlugin", "resume applet moveTaskToFront taskId=$taskId")
                true
            } catch (t: Throwable) {
                Log.w("YyObvinexPlugin", "moveTaskToFront taskId=$taskId failed", t)
                false
            }
        }

        /** 记住最近一次可恢复的 Task：appId + 来源 taskId */
        fun rememberResumeTarget(appId: String, taskId: Int) {
            // Blank appIds and non-positive taskIds never overwrite the stored values. For
            // example, rememberResumeTarget("", 12) keeps lastAppId and sets lastTaskId to 12.
            if (appId.isNotBlank()) lastAppId = appId
            if (taskId > 0) lastTaskId = taskId
        }

        /**
         * 恢复 FinApplet 页面：先按 taskId 前置已有 Task，
         * 再查找 FinApplet 任务置顶，都不行时交由 MoreMenuManager 重新拉起。
         */
        fun resumeAppletTask(context: Context, appId: String, taskId: Int) {
            // Blank or non-positive inputs fall back to the remembered values. For example, taskId
            // 0 with lastTaskId 7 resolves to 7.
            val resolvedAppId = appId.ifBlank { lastAppId }
            val resolvedTaskId = if (taskId > 0) taskId else lastTaskId
            // A context that is not an Activity gives -1, which matches no real task, so no task
            // is excluded.
            val selfTaskId = (context as? Activity)?.taskId ?: -1
            // Three steps in order: move the known task to the front, then search for an applet
            // task, and only then ask MoreMenuManager to relaunch.
            if (resolvedTaskId > 0 && moveTaskToFront(context, resolvedTaskId)) return
            if (bringFinAppTaskToFront(context, selfTaskId)) return
            MoreMenuManager.requestResume(context, resolvedAppId)
        }

        /** 遍历最近任务找出 FinApplet 任务并置顶；排除自身 Task */
        fun bringFinAppTaskToFront(context: Context, selfTaskId: Int): Boolean {
            return try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
                // appTasks lists only this app's own tasks.
                for (task in am.appTasks) {
                    val info = task.taskInfo ?: continue
                    // The caller's own task is skipped so that it is not chosen as the applet
                    // task.
                    if (info.taskId == selfTaskId) continue
                    val topClass = info.topActivity?.className.orEmpty()
                    val baseClass = info.baseActivity?.className.orEmpty()
                    // Matches either substring, ignoring case, in the top or base activity class
                    // name; the first matching task in list order is moved to the front.
                    if (topClass.contains("syvonix", ignoreCase = true) ||
                        topClass.contains("FinApp", ignoreCase = true) ||
                        baseClass.contains("syvonix", ignoreCase = true) ||
                        baseClass.contains("FinApp", ignoreCase = true)
                    ) {
                        task.moveToFront()
                        Log.i("YyObvinexPlugin", "resume applet AppTask taskId=${info.taskId}")
                        return true
                    }
                }
                false
            } catch (t: Throwable) {
                Log.w("YyObvinexPlugin", "bringFinAppTaskToFront failed", t)
                false
            }
        }

        /**
         * Starts the package's launch intent. NEW_TASK allows a non-activity context, and
         * REORDER_TO_FRONT with SINGLE_TOP reuses an existing activity instead of stacking a new
         * one. With no launch intent it does nothing.
         */
        fun bringHostToFront(context: Context) {
            try {
                val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                context.startActivity(intent)
            } catch (t: Throwable) {
                Log.w("YyObvinexPlugin", "bringHostToFront failed", t)
            }
        }
    }

    private class QueryCollectResultHandler(
        private val callback: (Boolean, String?) -> Unit,
    ) : Result {
        /**
         * A map counts as favorite only if isFavorite is exactly true, and its appId is passed
         * through. A Boolean is used directly, and anything else is false.
         */
        override fun success(result: Any?) {
            when (result) {
                is Map<*, *> -> callback(result["isFavorite"] == true, result["appId"]?.toString().orEmpty())
                is Boolean -> callback(result, "")
                else -> callback(false, "")
            }
        }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            Log.w("YyObvinexPlugin", "emitQueryCollect error $errorCode $errorMessage")
            callback(false, "")
        }
        override fun notImplemented() { callback(false, "") }
    }

    private class CollectResultHandler(
        private val callback: (Boolean, String?) -> Unit,
    ) : Result {
        /**
         * A Boolean reply carries no message. A map needs ok exactly true and may carry errMsg,
         * and any other reply counts as failure.
         */
        override fun success(result: Any?) {
            when (result) {
                is Boolean -> callback(result, null)
                is Map<*, *> -> {
                    val ok = result["ok"] == true
                    val errMsg = result["errMsg"] as? String
                    callback(ok, errMsg)
                }
                else -> callback(false, null)
            }
        }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            callback(false, errorMessage)
        }
        /**
         * Reports "not implemented" as the reason when Dart has no handler.
         */
        override fun notImplemented() { callback(false, "not implemented") }
    }
}
