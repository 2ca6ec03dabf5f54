package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Intent
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiRegistry
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.webview.WebViewClient

/**
 * An HTML web layout: one web view filling it, with its history (back) and the page's title told
 * to [listener]. The given clients take the web view's events, else the layout's own. Written from
 * its callers: the offline web page (main/offlineweb/OfflineWebManager) and a page's `<web-view>`
 * layer (PageCore.htmlWebLayout, which also shows the domain check's tips over it).
 */
@SuppressLint("ViewConstructor")
class LoadContext(
    host: Host,
    private val api: ApiRegistry?,
    webViewClient: WebViewClient?,
    private val webChromeClient: WebChromeClient?,
    private val listener: Listener?
) : FrameLayout(host.activity) {

    /** Told what the offline web page's title and history become. */
    interface Listener {
        fun onReceivedTitle(newTitle: String)

        fun onHistoryChanged()
    }

    /**
     * The web view is also its page's JS-SDK bridge: the page's calls (webInvokeHandler) reach
     * [api], and each answer comes back to the page under the call's callback id.
     */
    val webView: FinWebView = object : FinWebView(host.activity, host.finAppConfig, false, host.finAppInfo), IJSBridge {
        override fun tag(): String = "OfflineWebView"

        override fun getBridgeTag(): String = tag()

        override fun dispatch(action: String?, param: String?, code: String?) {
            api?.invokeAsync(Event(action, param, code), this)
        }

        override fun subscribe(event: String?, param: String?) {
            executeJavaScript("javascript:FinChatJSBridge.invokeCallbackHandler($event,$param)", null)
        }

        // The page's publishes (webPublishHandler) and synchronous calls name no receiver in the code.
        override fun unsubscribe(event: String?, param: String?, ignoredWebViewId: String?) {}

        override fun reply(method: String?, param: String?, callbackId: String?) {}

        override fun callSync(action: String?, param: String?): String? = null
    }

    /** The domain check's tips, over the web view while a page is refused. */
    private val domainCheckView = TextView(host.activity).apply {
        gravity = Gravity.CENTER
        setBackgroundColor(0xffffffff.toInt())
        visibility = GONE
    }

    init {
        webView.setJSBridge(host, webView as IJSBridge)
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
        addView(domainCheckView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    fun canGoBack(): Boolean = webView.canGoBack()

    fun goBack() {
        webView.goBack()
    }

    fun isShowing(): Boolean = visibility == VISIBLE

    /** Whether a page was loaded into the web view. */
    fun isLoaded(): Boolean = !webView.url.isNullOrEmpty()

    /** Loads [url] into the web view, the domain check's tips gone. */
    fun loadUrl(url: String) {
        domainCheckView.visibility = GONE
        webView.loadUrl(url)
    }

    /** The tips for [result] of a domain check; with [showPage] they are shown over the web view. */
    fun showDomainCheck(result: DomainCheckResult, showPage: Boolean): String {
        val tips = context.getString(
            when (result) {
                // A URL that passed the check and still shows the tips is a page the applet does not have.
                DomainCheckResult.LEGAL -> R.string.fin_applet_page_not_found_notice
                DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT -> R.string.fin_applet_domain_port_not_allowed
                DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST -> R.string.fin_applet_domain_not_in_list
                DomainCheckResult.ILLEGAL_IN_BLACKLIST -> R.string.fin_applet_domain_in_blacklist
            }
        )
        if (showPage) {
            domainCheckView.text = tips
            domainCheckView.visibility = VISIBLE
        }
        return tips
    }

    fun showDomainCheckPage(result: DomainCheckResult) {
        showDomainCheck(result, showPage = true)
    }

    /** A picked file (or none) for the page's file input, back through the chrome client's picker (View declares it hidden). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        (webChromeClient as? FinHTMLWebChromeClient)?.onActivityResult(requestCode, resultCode, data)
    }
}
