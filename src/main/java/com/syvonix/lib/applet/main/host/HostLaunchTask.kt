/*
 * Queues a page API call on the host as an event named by its action. The event carries
 * HostEventHandler, and HostNavigationCallback is passed alongside it; both read this task's
 * fields to dispatch to the page container.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.event2.FinAppletApiEvent
import com.syvonix.lib.applet.modules.ext.getStringValue
import com.syvonix.lib.applet.modules.ext.nullToEmpty

internal class HostLaunchTask(
    val host: Host,
    val action: String,
    val params: String,
    val flag: Boolean,
    val callback: ICallback
) : () -> Unit {

    override fun invoke() {
        val url = host.getPageContainer()?.resolvePath(params.getStringValue("url", ""))
        // The third argument is true only when action is appLaunch.
        val event = FinAppletApiEvent(
            action.nullToEmpty(),
            url.nullToEmpty(),
            action == "appLaunch",
            false,
            HostEventHandler(
                this
            )
        )
        host.enqueueEvent(event, com.syvonix.lib.applet.main.host.HostNavigationCallback(this))
    }
}
