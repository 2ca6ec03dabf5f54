package com.syvonix.lib.applet.debugger.bridge

import com.syvonix.lib.applet.debugger.setup.server.SocketServer

/** The debugger's inspector state. */
interface DevToolsStateProvider {
    /** Told when the inspector server listens. */
    interface Listener : SocketServer.Listener
}
