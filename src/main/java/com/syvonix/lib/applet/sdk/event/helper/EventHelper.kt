package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler

/**
 * Publishes a runtime event (a native component's insert, update, removal, ...) to the plug-ins
 * registered for [Host]: JSON data goes to their invoke, other data to their customInvoke, and
 * each answers through [FinEventHandler].
 */
object EventHelper {

    fun publish(
        host: Host,
        eventName: String,
        param: Any?,
        callbackId: String?,
        eventHandler: FinEventHandler? = null,
        digestSigner: String? = null
    ) {
        ExtFinEventHelper.eventHandlers().filter { it.host === host }.forEach {
            if (param is String) {
                it.invoke(eventName, param, callbackId, eventHandler)
            } else {
                it.customInvoke(eventName, param, eventHandler)
            }
        }
    }
}
