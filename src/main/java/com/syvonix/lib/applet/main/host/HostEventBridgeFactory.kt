/*
 * Supplies a newly built EventQueueManager each time it is invoked, never a shared one.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.main.event2.EventQueueManager

internal object HostEventBridgeFactory : () -> EventQueueManager {
    override fun invoke(): EventQueueManager {
        return EventQueueManager()
    }
}
