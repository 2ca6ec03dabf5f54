/*
 * Runs a blocking accept loop on a local server socket and tells the listener only after the bind
 * succeeds. Each accepted connection gets its own thread, so a long-lived WebSocket never holds up
 * the next accept.
 */
package com.syvonix.lib.applet.debugger.setup.server

import android.net.LocalServerSocket
import com.syvonix.lib.applet.modules.log.FLog
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Listens on the local socket [address]; tells [listener] once it listens, then serves each
 * connection on a thread of its own with [handler].
 */
class SocketServer(
    private val name: String,
    private val address: String,
    private val handler: SocketHandler,
    private val listener: Listener
) {
    interface Listener {
        fun onReady()
    }

    fun run() {
        val server = try {
            LocalServerSocket(address)
        } catch (e: IOException) {
            FLog.e("SocketServer", "$name could not listen on $address: $e")
            return
        }
        listener.onReady()
        while (true) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                FLog.e("SocketServer", "$name accept failed: $e")
                return
            }
            thread(name = "$name-connection") {
                try {
                    handler.onAccepted(socket)
                } catch (e: IOException) {
                    FLog.i("SocketServer", "$name connection ended: $e")
                } finally {
                    // Closes the socket however the handler ends, including after a refused
                    // handshake.
                    socket.close()
                }
            }
        }
    }
}
