package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.webview.WebViewClient

/**
 * The offline web page's layout: one web view filling it, with its history (back) and the page's
 * title told to [listener]. The given clients take the web view's events, else the layout's own.
 * Written from its caller (main/offlineweb/OfflineWebManager).
 */
@SuppressLint("ViewConstructor")
class LoadContext(
    host: Host,
    private val api: ApiHost,
    webViewClient: WebViewClient?,
    webChromeClient: WebChromeClient?,
    private val listener: Listener?
) : FrameLayout(host.activity) {

    /** Told what the offline web page's title and history become. */
    interface Listener {
        fun onReceivedTitle(newTitle: String)

        fun onHistoryChanged()
    }

    val webView: FinWebView = object : FinWebView(host.activity, host.finAppConfig, false, host.finAppInfo) {
        override fun tag(): String = "OfflineWebView"
    }

    init {
        webView.setWebViewClient(webViewClient ?: object : FinWebViewClient(host, null) {
            override fun doUpdateVisitedHistory(view: IWebView, url: String?, isReload: Boolean) {
                listener?.onHistoryChanged()
            }
        })
        webView.setWebChromeClient(webChromeClient ?: object : WebChromeClient() {
            override fun onReceivedTitle(view: IWebView, title: String?) {
                listener?.onReceivedTitle(title.orEmpty())
            }
        })
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    fun canGoBack(): Boolean = webView.canGoBack()

    fun goBack() {
        webView.goBack()
    }
}
