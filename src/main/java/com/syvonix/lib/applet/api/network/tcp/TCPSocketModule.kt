/*
 * Exposes four bridge API names and routes each invoke to a TCPSocketManager, created on the first
 * invoke and closed with closeAll in onDestroy. Each handler reads its parameters from the JSON
 * with defaults. It calls onSuccess(null) when the manager returns no error and fail with the
 * message otherwise. For connect and send, success means only that the work was queued. Their real
 * outcome arrives later as onTCPEvent messages sent by the manager.
 */
package com.syvonix.lib.applet.api.network.tcp

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class TCPSocketModule(private val host: Host) : BaseApi(host.activity) {

    private lateinit var tcpSocketManager: TCPSocketManager

    override fun apis(): Array<String> {
        return arrayOf("createTCPSocket",
            "connectTCPSocket",
            "sendTCPMessage",
            "closeTCPSocket")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("TCPSocketModule", "invoke event:$event, param:$param")

        if (!::tcpSocketManager.isInitialized) {
            tcpSocketManager = TCPSocketManager(host)
        }

        val socketId = param.optString("socketId")
        // Event names outside this list get no callback.
        when (event) {
            "createTCPSocket" -> {
                createSocket(socketId, callback)
            }
            "connectTCPSocket" -> {
                connectSocket(socketId, param, callback)
            }
            "sendTCPMessage" -> {
                sendMessage(socketId, param, callback)
            }
            "closeTCPSocket" -> {
                closeSocket(socketId, param, callback)
            }
        }
    }

    override fun onDestroy() {
        if (::tcpSocketManager.isInitialized) {
            tcpSocketManager.closeAll()
        }
    }

    private fun createSocket(socketId: String, callback: ICallback) {
        val errMsg = tcpSocketManager.createSocket(socketId)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    private fun connectSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val address = param.optString("address")
        // A missing port becomes -1, which TCPSocket refuses with code -4 after success has
        // already been returned here.
        val port = param.optInt("port", -1)
        // Timeout is in seconds, defaulting to 2, and zero or negative values also become 2; 1.5
        // becomes 1500 ms when converted below.
        val timeout = param.optDouble("timeout", 2.0).let {
            if (it <= 0) {
                2.0
            } else {
                it
            }
        }

        val errMsg = tcpSocketManager.connect(socketId, address, port, (timeout * 1000).toInt())
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    private fun sendMessage(socketId: String, param: JSONObject, callback: ICallback) {
        // isNull is true for a missing key or JSON null, and both fail with "message is null".
        val message = param.optString("message").takeIf {
            !param.isNull("message")
        } ?: run {
            fail(callback, "message is null")
            return
        }

        val bytes = try {
            // DEFAULT accepts line breaks in the input, and malformed base64 throws
            // IllegalArgumentException, whose message is passed to fail.
            Base64.decode(message, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            fail(callback, e.message.orEmpty())
            return
        }

        val errMsg = tcpSocketManager.send(socketId, bytes)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    private fun closeSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val errMsg = tcpSocketManager.closeSocket(socketId)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

}
