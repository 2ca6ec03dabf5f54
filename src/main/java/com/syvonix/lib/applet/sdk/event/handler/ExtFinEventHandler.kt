package com.syvonix.lib.applet.sdk.event.handler

import com.syvonix.lib.applet.main.host.Host

/**
 * A plug-in's receiver of the events the runtime publishes for [host]'s applet. An event with
 * JSON data comes to [invoke], one with other data (a list of ids, ...) to [customInvoke]; the
 * answer goes back through the runtime's [FinEventHandler].
 */
abstract class ExtFinEventHandler(val host: Host) {

    abstract fun invoke(event: String, data: String?, callbackId: String?, handler: FinEventHandler?)

    abstract fun customInvoke(event: String, data: Any?, handler: FinEventHandler?)
}
