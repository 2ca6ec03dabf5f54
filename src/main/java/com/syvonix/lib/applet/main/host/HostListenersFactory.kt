/*
 * Creates a new, empty CopyOnWriteArrayList for host listeners on every call.
 */
package com.syvonix.lib.applet.main.host

import java.util.concurrent.CopyOnWriteArrayList

object HostListenersFactory : () -> CopyOnWriteArrayList<Host.HostListener> {
    override fun invoke(): CopyOnWriteArrayList<Host.HostListener> {
        return CopyOnWriteArrayList<Host.HostListener>()
    }
}
