package com.syvonix.lib.applet.debugger.setup.server

import android.net.LocalSocket

/** Makes its handler from [factory] on the first connection and hands every connection to it. */
class LazySocketHandler(private val factory: SocketHandlerFactory) : SocketHandler {
    private val handler by lazy { factory.createInspector() }

    override fun onAccepted(socket: LocalSocket) = handler.onAccepted(socket)
}
