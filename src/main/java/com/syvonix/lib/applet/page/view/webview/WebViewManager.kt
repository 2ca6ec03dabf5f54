package com.syvonix.lib.applet.page.view.webview

import android.webkit.WebView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host

/**
 * The web views of one running applet's pages. FinContext makes it when the applet is set up and
 * hands it the applet. It keeps one web view made ahead of time (preloaded) for the applet's next
 * page; the page layer takes it from here.
 */
class WebViewManager(val host: Host) {

    var finAppInfo: FinAppInfo? = null
        private set

    /** The web view made ahead for the next page, and why it was made ("static", "manual"). */
    var preloadedWebView: WebView? = null
        private set
    var preloadedFrom: String? = null
        private set

    fun initialize(finAppInfo: FinAppInfo) {
        this.finAppInfo = finAppInfo
    }

    /** Makes a web view for the applet's next page on the main thread, unless one is waiting already. */
    fun preload(finAppInfo: FinAppInfo, from: String) {
        host.activity.runOnUiThread {
            if (preloadedWebView == null) {
                this.finAppInfo = finAppInfo
                preloadedWebView = WebView(host.activity)
                preloadedFrom = from
            }
        }
    }
}
