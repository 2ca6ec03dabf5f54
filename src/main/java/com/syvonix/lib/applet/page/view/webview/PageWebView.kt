package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebKitWebViewImpl

/**
 * A page's web view: the view that holds the page's web engine (by default the system WebView
 * engine, made with the SDK's settings and the applet), with the page's ready flags that its JS
 * bridge sets (the page frame's DOM is loaded, the page's view is ready).
 */
@SuppressLint("ViewConstructor")
class PageWebView @JvmOverloads constructor(
    context: Context,
    val host: Host,
    private val engine: IWebView = WebKitWebViewImpl(context, host.finAppConfig, false, host.finAppInfo)
) : FrameLayout(context), IWebView by engine {

    var isDomContentLoaded = false
        private set

    var isViewReady = false
        private set

    init {
        addView(engine.webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setDomContentLoaded(loaded: Boolean) {
        isDomContentLoaded = loaded
    }

    fun setViewReady(ready: Boolean) {
        isViewReady = ready
    }

    override fun getViewId(): Int = engine.viewId

    override fun setScrollBarStyle(style: Int) {
        engine.setScrollBarStyle(style)
    }
}
