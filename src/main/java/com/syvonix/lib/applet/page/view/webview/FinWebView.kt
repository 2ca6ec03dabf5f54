package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.JsInterface
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebKitWebViewImpl

/**
 * The applet's web views (pages, the service layer, workers, the console): a view that holds one
 * web engine and passes every IWebView call to it, and lets a JS bridge take the script's calls
 * (JsInterface). The engine is the system WebView's: the engine-neutral `webview.WebView` that
 * can also pick the X5 engine waits in pending/ with the X5 engine.
 */
@SuppressLint("ViewConstructor")
abstract class FinWebView @JvmOverloads constructor(
    context: Context,
    config: FinAppConfig,
    val forShowComponent: Boolean,
    val finAppInfo: FinAppInfo?,
    private val engine: IWebView = WebKitWebViewImpl(context, config, forShowComponent, finAppInfo)
) : FrameLayout(context), IWebView by engine {

    init {
        addView(engine.webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Names the kind of web view in logs. */
    abstract fun tag(): String

    /** The script's calls into native code reach [bridge] (through JsInterface, named so in the page). */
    fun setJSBridge(host: Host?, bridge: IJSBridge) {
        addJavascriptInterface(JsInterface(host, bridge), JS_INTERFACE_NAME)
    }

    override fun getViewId(): Int = engine.viewId

    override fun setScrollBarStyle(style: Int) {
        engine.setScrollBarStyle(style)
    }

    companion object {
        const val JS_INTERFACE_NAME = "JsInterface"
    }
}
