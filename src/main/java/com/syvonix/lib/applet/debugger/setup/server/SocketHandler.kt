package com.syvonix.lib.applet.debugger.setup.server

import android.net.LocalSocket

/** Serves one connection of the inspector server. */
interface SocketHandler {
    fun onAccepted(socket: LocalSocket)
}
