/*
 * Builds JavaScript globals that describe the host and the launch to the applet's scripts, by
 * three routes: an inline script spliced into HTML at its head tag, values set directly on a V8
 * runtime, and a short prefix for H5 pages. The HTML and V8 routes share buildLaunchOptions,
 * buildHostInfo and buildAccountInfo for their JSON values. The V8 route sets fewer names than the
 * HTML one. buildInjectScript is reached only through injectIntoHtml.
 */
package com.syvonix.lib.applet.service

import android.content.Context
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.debug.AppletDebugResolver
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.orElseGet
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/** The window globals the service page and the pages get. */
object ScriptInjector {

/**
 * Each statement ends with a semicolon and a space so the pieces run as one script;
 * tongcengSupport, networkStatus and the JSON objects are written unquoted, so the page reads them
 * as JavaScript expressions.
 */
private fun buildInjectScript(context: Context, useNativeLiveComponent: Boolean, tongcengSupport: String?, pageCountLimit: Int, enableDebug: Boolean, startParams: FinAppInfo.StartParams?, appConfig: AppConfig, menuButtonRect: JSONObject?, userInfo: JSONObject?, accountInfo: JSONObject?, supportTextAreaLineHeight: Boolean?): String {
    val scriptBuilder = StringBuilder()

    if (useNativeLiveComponent) {
        scriptBuilder.append("window.__fcjs_liveComponetUseNative = true; ")
    }
    // Because the value is inserted raw, a null or blank value skips the statement instead of
    // writing an empty assignment.
    if (!tongcengSupport.isNullOrBlank()) {
        scriptBuilder.append("window.isSupportObvinexTongceng = $tongcengSupport; ")
    }

    val networkType = NetworkUtils.getNetworkType(context)
    val networkStatus = NetworkUtils.getNetworkStatus(networkType)

    scriptBuilder.append("window.__fcjs_user_data_path ='finfile://usr'; window.isSupportObvinexWebsocket='true'; ")
    scriptBuilder.append("window.__enableDebug = $enableDebug; ")
    scriptBuilder.append("window.__fcjs_environment = 'miniprogram'; ")
    scriptBuilder.append("window._launchOption = ${buildLaunchOptions(startParams, appConfig)}; ")
    scriptBuilder.append("window.__pageCountLimit = $pageCountLimit; ")
    scriptBuilder.append("window.__networkStatus = $networkStatus; ")

    // The canvas flag is written only for a live FinAppHomeActivity, and as a quoted string 'true'
    // or 'false', whereas the V8 route adds a boolean.
    if (context is FinAppHomeActivity && !context.isDestroyed) {
        val manager = FinCanvasManager.get(context)
        scriptBuilder.append("window.isNewCanvasSupported = '${manager.isEnabled()}';")
    }

    menuButtonRect?.let {
        scriptBuilder.append("__fcjs_menuButtonBoundingClientRect = $it; ")
    }
    userInfo?.let {
        scriptBuilder.append("window.__ext_user_info = $it; ")
    }
    accountInfo?.let {
        scriptBuilder.append("window.__accountInfo = $it; ")
    }
    if (supportTextAreaLineHeight == true) {
        scriptBuilder.append("window.isSupportTextAreaLineHeight = true; ")
    }

    val script = scriptBuilder.toString()
    FLog.d("InjectJSToWindow", "script:$script")
    return script
}

fun injectIntoHtml(context: Context, html: String, useNativeLiveComponent: Boolean, tongcengSupport: String?, pageCountLimit: Int, enableDebug: Boolean, startParams: FinAppInfo.StartParams?, appConfig: AppConfig, menuButtonRect: JSONObject?, userInfo: JSONObject?, accountInfo: JSONObject?, supportTextAreaLineHeight: Boolean?): String {
    // String.replace changes every exact "<head>" occurrence; a head tag with attributes or other
    // casing is not matched, and the HTML comes back unchanged.
    return html.replace("<head>", "<head>\n  <script>" + buildInjectScript(context, useNativeLiveComponent, tongcengSupport, pageCountLimit, enableDebug, startParams, appConfig, menuButtonRect, userInfo, accountInfo, supportTextAreaLineHeight) + "</script>")
}

/**
 * Example: pageURL "pages/index.html" and launchParams "a=1&b=x=y&c" give
 * {"path":"pages/index","query":{"a":"1","b":"x=y"}}; "c" is dropped, and every query value stays
 * a string.
 */
fun buildLaunchOptions(startParams: FinAppInfo.StartParams?, appConfig: AppConfig): String {
    val launchOption = JSONObject()

    // Without start params only the path is set, taken from appConfig.rootPath with ".html"
    // removed.
    if (startParams == null) {
        val pagePath = appConfig.rootPath
        launchOption.put("path", pagePath.removeSuffix(".html"))
        return launchOption.toString()
    }

    // path
    val pagePath = startParams.pageURL.orElseGet { appConfig.rootPath }
    launchOption.put("path", pagePath.removeSuffix(".html"))

    // query
    val launchParams = startParams.launchParams
    if (!launchParams.isNullOrBlank()) {
        val params = launchParams.split("&".toRegex()).toTypedArray()
        val paramObj = JSONObject()
        for (param in params) {
            // indexOf <= 0 drops a parameter with no "=" or with an empty key such as "=v", so
            // pair[1] below always exists; the limit of 2 keeps any later "=" inside the value.
            if (param.indexOf("=") <= 0) {
                continue
            }
            val pair = param.split("=".toRegex(), 2)
            paramObj.put(pair[0], pair[1])
        }
        // The query object is added even when every parameter was skipped, so it can be empty.
        launchOption.put("query", paramObj)
    }

    // referrerInfo
    val referrerInfo = startParams.referrerInfo
    if (referrerInfo != null) {
        launchOption.put("referrerInfo", referrerInfo)
    }
    return launchOption.toString()
}

/**
 * The JSON values (_launchOption, __ext_user_info, __accountInfo) and __networkStatus go in as
 * strings here, whereas injectIntoHtml writes them as literals, so scripts see a different type
 * under the same name.
 */
fun injectWindowGlobals(host: Host, v8: V8) {
    val context = host.activity
    v8.add("__fcjs_user_data_path", "finfile://usr")
    v8.add("isSupportObvinexWebsocket", "true")
    v8.add("__pageCountLimit", host.finAppConfig.pageCountLimit)
    v8.add("__enableDebug", AppletDebugResolver.isAppletDebugEnabled(context, host.finAppConfig, host.finAppInfo))

    v8.add("_launchOption", buildLaunchOptions(host.finContext.startParams, host.appConfig))

    val networkType = NetworkUtils.getNetworkType(context)
    val networkStatus = NetworkUtils.getNetworkStatus(networkType)
    v8.add("__networkStatus", networkStatus.toString())

    // Here the activity is checked only for being destroyed, not for being a FinAppHomeActivity.
    if (!context.isDestroyed) {
        val manager = FinCanvasManager.get(context)
        v8.add("isNewCanvasSupported", manager.isEnabled())
    }

    // The menu button rect is available only from an AppHost that has a container.
    // It waits, commented, with AppHost's launch container (main/AppLaunchParams), which nothing
    // makes (nothing calls AppHost.initContainer).
    // if (host is AppHost) {
    //     val container = host.container
    //     val menuButtonRect: JSONObject? = container?.menuButtonRect()
    //
    //     menuButtonRect?.let {
    //         v8.add("__fcjs_menuButtonBoundingClientRect", it.toString())
    //     }
    // }

    v8.add("__ext_user_info", buildHostInfo(host).toString())
    v8.add("__accountInfo", buildAccountInfo(host.finAppInfo).toString())
}

/**
 * The FinChatJSBridge stub with an empty subscribeHandler is created only when the page has none;
 * a null pageCountLimit is written as "null". Without isExternal only the first two statements are
 * emitted.
 */
@JvmStatic
fun buildH5InjectScript(isExternal: Boolean, pageCountLimit: Int?): String {
    val script = StringBuilder()
    script.append("javascript:window.__fcjs_environment = 'miniprogram'; ")
    script.append("javascript:if(!window.FinChatJSBridge) { window.FinChatJSBridge = {subscribeHandler: function() {}}}; ")
    if (isExternal) {
        script.append("javascript:window.__fcjs_user_data_path = 'finfile://usr'; ")
        script.append("javascript:window.__pageCountLimit = $pageCountLimit; ")
    }
    return script.toString().also {
        FLog.d("InjectJSToWindow", "script(${if (isExternal) "external " else ""}h5):$it")
    }
}

/**
 * apiServer and appId are always set; userId and phone only when hasText holds; channel falls back
 * to the activity's package name.
 */
fun buildHostInfo(host: Host): JSONObject {
    val hostInfo = JSONObject()
    val userId = host.finAppConfig.userId
    val phone = host.finAppConfig.phone
    val apiServer = host.finStoreConfig.apiServer
    val channel = host.finAppConfig.channel
    hostInfo.put("apiServer", apiServer)
    hostInfo.put("appId", host.appId)
    if (userId.hasText()) {
        hostInfo.put("userId", userId)
    }
    if (phone.hasText()) {
        hostInfo.put("phone", phone)
    }
    if (channel.hasText()) {
        hostInfo.put("channel", channel)
    } else {
        hostInfo.put("channel", host.activity.packageName)
    }
    return hostInfo
}

/**
 * appTitle is published as nickname and appAvatar as icon.
 */
fun buildAccountInfo(info: FinAppInfo): JSONObject {
    val accountInfo = JSONObject()
    accountInfo.put("appId", info.appId)
    accountInfo.put("nickname", info.appTitle)
    accountInfo.put("icon", info.appAvatar)
    return accountInfo
}
}
