package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.main.host.Host

/**
 * Tells the applet's run events of each page its `<web-view>` starts loading, or whose URL the
 * domain check blocked (written from its caller, `FinHTMLWebViewClient`).
 */
class WebViewTracker {

    fun report(host: Host?, url: String?, blocked: Boolean) {
        host?.recordEvent(if (blocked) "web_view_url_blocked" else "web_view_load", url.orEmpty())
    }

    companion object {
        @JvmField
        val reporter = WebViewTracker()
    }
}
