package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.JsInterface
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.WebView

/**
 * The applet's web views (pages, the service layer, workers, the console): the engine-neutral
 * [WebView] (the X5 engine when an X5 core is installed, else the system one), which lets a JS
 * bridge take the script's calls (JsInterface).
 */
@SuppressLint("ViewConstructor")
abstract class FinWebView(
    context: Context,
    config: FinAppConfig,
    forShowComponent: Boolean,
    finAppInfo: FinAppInfo?
) : WebView(context, config, forShowComponent, finAppInfo) {

    /** Names the kind of web view in logs. */
    abstract fun tag(): String

    /** The script's calls into native code reach [bridge] (through JsInterface, named so in the page). */
    fun setJSBridge(host: Host?, bridge: IJSBridge) {
        addJavascriptInterface(JsInterface(host, bridge), JS_INTERFACE_NAME)
    }

    companion object {
        const val JS_INTERFACE_NAME = "JsInterface"
    }
}
