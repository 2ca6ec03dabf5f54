package com.syvonix.lib.applet.debugger.setup.server

/** Makes the inspector server's handler when the first connection comes. */
interface SocketHandlerFactory {
    fun createInspector(): SocketHandler
}
