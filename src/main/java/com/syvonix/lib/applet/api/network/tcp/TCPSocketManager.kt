/*
 * Owns the TCPSocket instances, identified by socketId, and serves as their shared Listener. It
 * turns each callback into an "onTCPEvent" JSON message carrying type, socketId and an optional
 * payload, and hands that message to the host's service JS bridge. Each public method returns null
 * on success, or an error string when the id is unknown or already taken. connect and send are
 * handed to a cached thread pool shared by all managers, so the caller returns at once and results
 * come back later as events; create and close run on the caller's thread.
 */
package com.syvonix.lib.applet.api.network.tcp

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.util.concurrent.Executors

class TCPSocketManager(private val host: Host) : TCPSocket.Listener {

    /**
     * createSocket keeps socketIds unique in this list.
     */
    private val tcpSockets by lazy { mutableListOf<TCPSocket>() }

    override fun onError(socketId: String, errMsg: String?, errCode: Int) {
        val message = JSONObject()
            .put("type", "onError")
            .put("socketId", socketId)
            .put("payload", JSONObject()
                .put("errMsg", errMsg ?: "")
                .put("errCode", errCode))
        host.sendToServiceJSBridge("onTCPEvent", message.toString(), 0)
    }

    override fun onClose(socketId: String) {
        val message = JSONObject()
            .put("type", "onClose")
            .put("socketId", socketId)
        host.sendToServiceJSBridge("onTCPEvent", message.toString(), 0)
    }

    override fun onConnect(socketId: String) {
        val message = JSONObject()
            .put("type", "onConnect")
            .put("socketId", socketId)
        host.sendToServiceJSBridge("onTCPEvent", message.toString(), 0)
    }

    override fun onMessage(socketId: String, payload: JSONObject) {
        val message = JSONObject()
            .put("type", "onMessage")
            .put("socketId", socketId)
            .put("payload", payload)
        host.sendToServiceJSBridge("onTCPEvent", message.toString(), 0)
    }

    private fun notExistMessage(socketId: String) = "TCP Socket with socketId $socketId does not exist"

    /**
     * An unconnected socket's close() reports a -1 error event, but the socket is still removed
     * here and null is returned.
     */
    fun closeSocket(socketId: String): String? {
        val result = tcpSockets.find {
            it.socketId == socketId
        }
        return if (result != null) {
            result.close()
            tcpSockets.remove(result)
            null
        } else {
            notExistMessage(socketId)
        }
    }

    fun createSocket(socketId: String): String? {
        val result = tcpSockets.find {
            it.socketId == socketId
        }
        return if (result == null) {
            tcpSockets.add(TCPSocket(socketId, this))
            null
        } else {
            "TCP Socket with socketId $socketId already exist"
        }
    }

    fun send(socketId: String, bytes: ByteArray): String? {
        val result = tcpSockets.find {
            it.socketId == socketId
        }
        return if (result != null) {
            // Null means only that the write was queued; a failed write arrives later as an
            // onError event.
            executorService.execute { result.send(bytes) }
            null
        } else {
            notExistMessage(socketId)
        }
    }

    fun connect(socketId: String, address: String, port: Int, timeout: Int): String? {
        val result = tcpSockets.find {
            it.socketId == socketId
        }
        return if (result != null) {
            // TCPSocket.connect keeps its pool thread busy until the connection ends, so each open
            // socket takes one thread.
            executorService.execute { result.connect(address, port, timeout) }
            null
        } else {
            notExistMessage(socketId)
        }
    }

    /**
     * closeSocket sends no onClose and leaves connected set, so a receive loop failing on the
     * closed stream still reports onError.
     */
    fun closeAll() {
        tcpSockets.forEach {
            it.closeSocket()
        }
        tcpSockets.clear()
    }

    companion object {
        /**
         * Shared by every manager instance.
         */
        private val executorService by lazy { Executors.newCachedThreadPool() }
    }

}
