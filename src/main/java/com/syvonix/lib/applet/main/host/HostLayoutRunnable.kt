/*
 * Refreshes the page view's layout, then tells the page container through the listener's callback,
 * but only if the listener asks for it; with no container, no notice is sent.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.PageViewImpl

internal class HostLayoutRunnable(
    private val pageView: PageView,
    private val listener: Host.HostLayoutListener
) : Runnable {

    override fun run() {
        (pageView as PageViewImpl).refreshLayout()
        if (listener.shouldNotify) {
            listener.host.getPageContainer()?.notifyLayout(listener.callback)
        }
    }
}
