/*
 * Returns a new, empty LinkedList of host callback entries on each call.
 */
package com.syvonix.lib.applet.main.host

import java.util.LinkedList

internal object HostCallbackQueueFactory : () -> LinkedList<Host.HostCallbackEntry> {
    override fun invoke(): LinkedList<Host.HostCallbackEntry> {
        return LinkedList<Host.HostCallbackEntry>()
    }
}
