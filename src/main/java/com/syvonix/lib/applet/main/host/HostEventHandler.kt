/*
 * Decides how the host's event queue goes on after a HostLaunchTask event: it dispatches the event
 * to the page container and picks a result from the outcome and the task's action.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.main.event2.ApiEventHandler
import com.syvonix.lib.applet.main.event2.FinAppletApiEvent

internal class HostEventHandler(private val task: HostLaunchTask) : ApiEventHandler {

    override fun handle(event: FinAppletApiEvent): ApiEventHandler.HandleResult {
        if (task.host.getPageContainer()?.dispatchEvent(
                event.name,
                task.params,
                task.flag,
                task.callback
            ) == true
        ) {
            return when (task.action) {
                "navigateBack" -> ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT
                else -> ApiEventHandler.HandleResult.WAIT_FOR_SIGNAL
            }
        }
        // This is reached when dispatch returned false or there is no page container; in that case
        // only appLaunch waits for a signal.
        return when (task.action) {
            "appLaunch" -> ApiEventHandler.HandleResult.WAIT_FOR_SIGNAL
            else -> ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT
        }
    }
}
