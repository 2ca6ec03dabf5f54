package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import com.syvonix.lib.applet.main.host.Host

/**
 * A page's web view, with the page's ready flags that its JS bridge sets (the page frame's DOM is
 * loaded, the page's view is ready).
 */
@SuppressLint("ViewConstructor")
class PageWebView(context: Context, @JvmField val host: Host) :
    FinWebView(context, host.finAppConfig, false, host.finAppInfo) {

    var isDomContentLoaded = false
        private set

    var isViewReady = false
        private set

    override fun tag(): String = "PageWebView"

    fun setDomContentLoaded(loaded: Boolean) {
        isDomContentLoaded = loaded
    }

    fun setViewReady(ready: Boolean) {
        isViewReady = ready
    }
}
