package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host

/**
 * The web views of one running applet's pages. FinContext makes it when the applet is set up and
 * hands it the applet; the pool of page web views comes with the page layer.
 */
class WebViewManager(val host: Host) {

    var finAppInfo: FinAppInfo? = null
        private set

    fun initialize(finAppInfo: FinAppInfo) {
        this.finAppInfo = finAppInfo
    }
}
