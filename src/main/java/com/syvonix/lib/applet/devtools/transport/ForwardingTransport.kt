package com.syvonix.lib.applet.devtools.transport

import com.syvonix.lib.applet.devtools.message.Transport

/** A transport that hands a debugger message on to the applet [appId]'s engine. */
interface ForwardingTransport : Transport {
    fun forward(appId: String, message: String)
}
