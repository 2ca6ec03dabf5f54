package com.syvonix.lib.applet.debugger.setup.server

import android.content.Context
import android.net.LocalSocket

/** Hands each connection to the first handler whose matcher takes it; one no handler takes is closed. */
class ProtocolSocketHandler(context: Context) : SocketHandler {
    private val handlers = mutableListOf<Pair<MatchAll, SocketHandler>>()

    /** Takes every connection. */
    class MatchAll {
        fun matches(socket: LocalSocket) = true
    }

    fun addHandler(matcher: MatchAll, handler: SocketHandler) {
        handlers += matcher to handler
    }

    override fun onAccepted(socket: LocalSocket) {
        handlers.firstOrNull { it.first.matches(socket) }?.second?.onAccepted(socket) ?: socket.close()
    }
}
