/*
 * Exposes four UDP calls to the applet bridge by name and turns each JSON request into a call on
 * one shared UdpSocketManager. invoke creates that manager on first use and routes by event name.
 * Each handler checks its required fields in order and returns the first failure as a failure
 * response; otherwise it builds a success or failure response from the manager's result. Message
 * payloads arrive Base64-encoded and are decoded here before sending. onDestroy closes every
 * socket the manager holds, if the manager was ever created.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import org.json.JSONObject

class UdpApi(private val host: Host) : SyncApi(host.activity) {

    /**
     * Created on the first invoke rather than at construction, so every handler can assume it is
     * initialized but onDestroy cannot.
     */
    private lateinit var udpSocketManager: UdpSocketManager

    override fun apis(): Array<String> = arrayOf("createUDPSocket", "bindUDPPort", "sendUDPMessage", "closeUDPSocket")

    override fun invoke(event: String, param: JSONObject): String? {

        if (!::udpSocketManager.isInitialized) {
            udpSocketManager = UdpSocketManager(host)
        }
        // An event name outside the list returned by apis yields null instead of a response
        // string.
        return when (event) {
            "createUDPSocket" -> handleCreate(param)
            "closeUDPSocket" -> handleClose(param)
            "sendUDPMessage" -> handleSend(param)
            "bindUDPPort" -> handleBind(param)
            else -> null
        }
    }

    private fun handleCreate(param: JSONObject): String {
        if (param.isEmpty()) {
            return getFailureRes("createUDPSocket", "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return getFailureRes("createUDPSocket", "socketId is $socketId")
        }
        return if (udpSocketManager.createSocket(socketId)) {
            getSuccessRes("createUDPSocket").toString()
        } else getFailureRes("createUDPSocket", "UDP Socket with socketId $socketId already exist")
    }

    private fun handleClose(param: JSONObject): String {
        if (param.isEmpty()) {
            return getFailureRes("closeUDPSocket", "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return getFailureRes("closeUDPSocket", "socketId is $socketId")
        }
        return if (udpSocketManager.closeSocket(socketId)) {
            getSuccessRes("closeUDPSocket").toString()
        } else getFailureRes("closeUDPSocket", "UDP Socket with socketId $socketId does not exist")
    }

    private fun handleSend(param: JSONObject): String {
        if (param.isEmpty()) {
            return getFailureRes("sendUDPMessage", "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return getFailureRes("sendUDPMessage", "socketId is $socketId")
        }
        val address = param.optString("address")
        if (address.isNullOrBlank()) {
            return getFailureRes("sendUDPMessage", "address is $address")
        }
        // optInt returns the -1 fallback when port is missing or not numeric; 0 passes this check.
        val port = param.optInt("port", -1)
        if (port == -1) {
            return getFailureRes("sendUDPMessage", "port is $port")
        }
        // isNull is true both for a missing key and for an explicit JSON null.
        if (param.isNull("message")) {
            return getFailureRes("sendUDPMessage", "message is null")
        }
        val buffer = try {
            // A malformed payload makes Base64.decode throw IllegalArgumentException, which is
            // reported as a failure response instead of propagating.
            Base64.decode(param.optString("message"), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return getFailureRes("sendUDPMessage", "message is not valid Base64")
        }
        // offset defaults to 0 when absent.
        val offset = param.optInt("offset")
        var length = param.optInt("length", -1)
        // A missing or negative length means the whole decoded payload; for example "AAEC" decodes
        // to 3 bytes, so length becomes 3.
        if (length < 0) {
            length = buffer.size
        }
        val error = udpSocketManager.sendMessage(socketId, address, port, buffer, offset, length)
        return if (error == null) {
            getSuccessRes("sendUDPMessage").toString()
        } else getFailureRes("sendUDPMessage", error)
    }

    private fun handleBind(param: JSONObject): String {
        if (param.isEmpty()) {
            return getFailureRes("bindUDPPort", "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return getFailureRes("bindUDPPort", "socketId is $socketId")
        }
        // -1 means no port was given, so any free port is bound
        val port = param.optInt("port", -1).takeIf {
            it != -1
        }
        val result = udpSocketManager.bindPort(socketId, port)
        // Only a non-null, non-negative port counts as success, and the reply carries the port
        // actually bound; with no port requested, that is whichever port the system picked.
        if (result.first != null && result.first!! >= 0) {
            return getSuccessRes("bindUDPPort")
                .put("port", result.first!!)
                .toString()
        }
        // The manager's message is used when it has text; otherwise the reply reports the port
        // value, for example "bound port is null".
        return getFailureRes("bindUDPPort", result.second?.takeIf { it.isNotBlank() } ?: "bound port is ${result.first}")
    }

    /**
     * Skips cleanup when no call ever arrived, since the manager would not exist yet.
     */
    override fun onDestroy() {
        if (::udpSocketManager.isInitialized) {
            udpSocketManager.closeAll()
        }
    }

}
