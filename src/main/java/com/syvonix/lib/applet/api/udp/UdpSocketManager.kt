/*
 * Keeps UdpSocket instances by caller-given id and forwards create, bind, send and close requests
 * to the matching one, reporting a missing id as an error message. As each socket's Listener, it
 * wraps received datagrams and errors into JSON and pushes them to the host's service bridge as
 * onUDPMessage and onUDPError events. Every lookup scans the list for the first socket with the
 * given id.
 */
package com.syvonix.lib.applet.api.udp

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

internal class UdpSocketManager(private val host: Host) : UdpSocket.Listener {

    private val udpSockets: MutableList<UdpSocket> by lazy(SocketListFactory)

    private fun socketNotFoundMessage(socketId: String) = "UDP Socket with socketId \"$socketId\" does not exist"

    fun createSocket(socketId: String): Boolean {
        // A duplicate id is rejected, so ids stay unique within the list.
        if (udpSockets.firstOrNull { it.socketId == socketId } != null) {
            return false
        }
        udpSockets.add(UdpSocket(socketId, this))
        return true
    }

    /**
     * Closes but keeps the entry, so the id can be bound again but not created again.
     */
    fun closeSocket(socketId: String): Boolean {
        return udpSockets.firstOrNull { it.socketId == socketId }?.let {
            it.close()
            true
        } ?: false
    }

    fun bindPort(socketId: String, port: Int?): Pair<Int?, String?> {
        // An unknown id yields a null port with an error message, which UdpApi reports as a
        // failure.
        return udpSockets.firstOrNull { it.socketId == socketId }?.bindPort(port)
            ?: (null to socketNotFoundMessage(socketId))
    }

    fun sendMessage(
        socketId: String,
        address: String,
        port: Int,
        buffer: ByteArray,
        offset: Int,
        length: Int
    ): String? {
        val udpSocket = udpSockets.firstOrNull { it.socketId == socketId }
        if (udpSocket != null) {
            return udpSocket.sendMessage(address, port, buffer, offset, length)
        }
        return socketNotFoundMessage(socketId)
    }

    /**
     * Runs on the socket's receive thread; message is already Base64-encoded.
     */
    override fun onMessage(
        socketId: String,
        address: String,
        family: String,
        port: Int,
        size: Int,
        message: String
    ) {
        // Catching here keeps a JSON or bridge failure from ending the receive thread.
        try {
            JSONObject()
                .put("socketId", socketId)
                .put("address", address)
                .put("family", family)
                .put("port", port)
                .put("size", size)
                .put("message", message)
                .let {
                    host.sendToServiceJSBridge("onUDPMessage", it.toString(), 0)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onError(msg: String) {
        try {
            JSONObject()
                .put("errMsg", msg)
                .let {
                    host.sendToServiceJSBridge("onUDPError", it.toString(), 0)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Closes every socket and then empties the list, so all ids can be created again.
     */
    fun closeAll() {
        udpSockets.forEach {
            it.close()
        }
        udpSockets.clear()
    }

}
