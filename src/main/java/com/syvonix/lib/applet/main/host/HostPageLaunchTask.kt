/*
 * Like HostLaunchTask but without a flag: it queues the action as an event with the path resolved
 * from the params' url field, and routes it through interceptEvent by way of HostPageEventHandler
 * and HostPageCallback.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.event2.FinAppletApiEvent
import com.syvonix.lib.applet.modules.ext.getStringValue
import com.syvonix.lib.applet.modules.ext.nullToEmpty

internal class HostPageLaunchTask(
    val host: Host,
    val action: String,
    val params: String,
    val callback: ICallback
) : () -> Unit {

    override fun invoke() {
        val url = host.getPageContainer()?.resolvePath(params.getStringValue("url", ""))
        // Both booleans are fixed as false here, even for appLaunch.
        val event = FinAppletApiEvent(
            action.nullToEmpty(),
            url.nullToEmpty(),
            false,
            false, HostPageEventHandler(
                this
            )
        )
        host.enqueueEvent(
            event,
            com.syvonix.lib.applet.main.host.HostPageCallback(this)
        )
    }
}
