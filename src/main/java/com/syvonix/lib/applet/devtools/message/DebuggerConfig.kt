package com.syvonix.lib.applet.devtools.message

import android.os.Handler
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * The debug agent of one session over [transport]: whether the engine runs or is paused, and the
 * debugger's settings the server sent (update adds to them, configure replaces them).
 */
class DebuggerConfig(val transport: Transport) {
    companion object {
        const val VERSION = 1
    }

    private val context = LoadContext()
    var running = false
        private set
    var paused = false
        private set
    var settings = JSONObject()
        private set

    fun bind(handler: Handler, listener: Listener) = context.bind(handler, listener)

    fun setChannel(channel: WebSocket) = context.setChannel(channel)

    fun start() {
        running = true
        paused = false
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun update(params: JSONObject?) {
        params?.keys()?.forEach { settings.put(it, params.get(it)) }
    }

    fun configure(params: JSONObject?) {
        settings = JSONObject(params?.toString() ?: "{}")
    }
}
