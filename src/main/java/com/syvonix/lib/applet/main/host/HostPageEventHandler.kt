/*
 * Chooses the event queue's next step for a HostPageLaunchTask event by passing the event to the
 * page container's interceptEvent.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.main.event2.ApiEventHandler
import com.syvonix.lib.applet.main.event2.FinAppletApiEvent

internal class HostPageEventHandler(private val task: HostPageLaunchTask) : ApiEventHandler {

    override fun handle(event: FinAppletApiEvent): ApiEventHandler.HandleResult {
        return if (task.host.getPageContainer()
                ?.interceptEvent(task.callback, event.name, task.params) == true
        ) {
            when (task.action) {
                "navigateBack" -> ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT
                else -> ApiEventHandler.HandleResult.WAIT_FOR_SIGNAL
            }
        } else {
            // A false result or a missing container always moves on; an intercepted navigateBack
            // moves on too, and any other intercepted action waits for a signal.
            ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT
        }
    }
}
