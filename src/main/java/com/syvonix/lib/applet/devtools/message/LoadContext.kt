package com.syvonix.lib.applet.devtools.message

import android.os.Handler
import okhttp3.WebSocket

/** The debug session's handlers: the engine's thread handler and listener, and the server's channel. */
class LoadContext {
    var handler: Handler? = null
        private set
    var listener: Listener? = null
        private set
    var channel: WebSocket? = null
        private set

    fun bind(handler: Handler, listener: Listener) {
        this.handler = handler
        this.listener = listener
    }

    fun setChannel(channel: WebSocket) {
        this.channel = channel
    }
}
