package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import java.util.concurrent.CopyOnWriteArrayList

/** The plug-ins' event receivers, registered for as long as their plug-in lives. */
object ExtFinEventHelper {

    private val handlers = CopyOnWriteArrayList<ExtFinEventHandler>()

    fun registerEventHandler(handler: ExtFinEventHandler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler)
        }
    }

    fun unregisterEventHandler(handler: ExtFinEventHandler) {
        handlers.remove(handler)
    }

    internal fun eventHandlers(): List<ExtFinEventHandler> = handlers
}
