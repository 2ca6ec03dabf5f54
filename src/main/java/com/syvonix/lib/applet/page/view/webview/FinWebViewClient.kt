package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.WebViewClient

/**
 * The applet's own web views' client: the engine-neutral client that knows the applet's [host] and
 * whom to tell when a page's URL is blocked ([callback]); both are null for a client made without
 * them.
 */
open class FinWebViewClient() : WebViewClient() {

    @JvmField
    protected var host: Host? = null

    @JvmField
    protected var callback: WebViewCallback? = null

    constructor(host: Host?, callback: WebViewCallback?) : this() {
        this.host = host
        this.callback = callback
    }
}
