package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.domain.DomainCheckResult

/** Told by an applet web view's client when the domain check blocks a page's URL. */
interface WebViewCallback {
    fun onUrlBlocked(result: DomainCheckResult, url: String)
}
