/*
 * Supplies a new, empty CopyOnWriteArrayList of state listeners on each call.
 */
package com.syvonix.lib.applet.listeners

import java.util.concurrent.CopyOnWriteArrayList

object ListenerListFactory : () -> CopyOnWriteArrayList<TbsCore.StateListener> {
    override fun invoke(): CopyOnWriteArrayList<TbsCore.StateListener> {
        return CopyOnWriteArrayList()
    }
}
