package com.syvonix.lib.applet.debugger.setup.server

import kotlin.concurrent.thread

/** Runs [server] on a thread of its own. */
class ServerManager(private val server: SocketServer) {
    fun start() {
        thread(name = "inspector-server") { server.run() }
    }
}
