/*
 * Runs one blocking TCP client connection and reports every outcome through Listener callbacks
 * rather than return values or exceptions. connect checks the port and the resolved address, then
 * opens the socket with a timeout. It sets the connected flag and stays in receiveLoop on the
 * calling thread, base64-encoding each chunk it reads into a JSON payload for onMessage until the
 * stream ends or fails. send and close act only after the connected flag is set, and close clears
 * it. Because connect does not return while the connection lives, send and close have to come from
 * other threads.
 */
package com.syvonix.lib.applet.api.network.tcp

import android.util.Base64
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class TCPSocket(
    val socketId: String,
    private val listener: Listener
) {

    /**
     * Error codes passed to onError here: -1 for calls made in the wrong state, -4 for a refused
     * port or address, 1 for a failed name lookup, 2 for an illegal port and -2 for connect,
     * receive and send failures.
     */
    interface Listener {
        fun onConnect(socketId: String)
        fun onMessage(socketId: String, payload: JSONObject)
        fun onError(socketId: String, errMsg: String?, errCode: Int)
        fun onClose(socketId: String)
    }

    /**
     * Ports in this list are refused by connect at the port check, along with every port up to
     * 1024 and the range 8000..8100.
     */
    private val forbiddenPorts by lazy {
        intArrayOf(
            1099, 1433, 1521, 1719, 1720, 1723, 2049, 2375, 3128,
            3306, 3389, 3659, 4045, 5060, 5061, 5432, 5984, 6379,
            6000, 6566, 7001, 7002, 8443, 8888, 9200, 9300, 10051,
            10080, 11211, 27017, 27018, 27019
        )
    }

    /**
     * Assigned only after the TCP connect succeeds.
     */
    private var socket: Socket? = null
    /**
     * Set by notifyConnected and cleared by close; send and close refuse to act while it is false.
     */
    private var connected = false

    fun connect(address: String, port: Int, timeout: Int) {
        if (connected) {
            reportError("this socket tcp has already connected", -1)
            return
        }

        // Port 80 fails (≤1024), as do 8080 (in range) and -1, the module default; 9000 passes.
        // Port 70000 passes here and reaches the IllegalArgumentException branch (code 2) when the
        // address is built.
        if (port <= 1024 || port in forbiddenPorts || port in 8000..8100) {
            FLog.d("TCPSocket", "connect fail: 禁止的端口")
            reportError("connect fail: invalid address $address:$port", -4)
            return
        }

        val addr: InetAddress
        try {
            addr = InetAddress.getByName(address)
            if (addr.isLoopbackAddress || addr.isAnyLocalAddress) {
                FLog.d("TCPSocket", "connect fail: 回环地址")
                reportError("connect fail: invalid address $address:$port", -4)
                return
            }
        } catch (t: Exception) {
            FLog.d("TCPSocket", "connect fail: 无法解析ip地址")
            reportError("connect socket getaddrinfo fail: ${t.message}", 1)
            return
        }

        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(addr, port), timeout)
            // Stored before the self-check so that closeSocket below can close it.
            this.socket = socket
            // Compares the textual remote and local addresses, refusing a connection made to one
            // of the device's own interface addresses; the handshake has already happened, so
            // onClose follows.
            if (socket.inetAddress.hostAddress == socket.localAddress.hostAddress) {
                FLog.d("TCPSocket", "connect fail: 禁止与本机IP通信")
                reportError("connect socket fail: Connection refused", -2)
                closeSocket()
                listener.onClose(socketId)
                return
            }
            notifyConnected()
            // Blocks here for the life of the connection.
            receiveLoop(socket)
        } catch (t: Exception) {
            when (t) {
                is IllegalArgumentException -> {
                    reportError("invalid port \"$port\"", 2)
                }
                is UnknownHostException -> {
                    FLog.d("TCPSocket", "connect fail: 未知Host")
                    reportError("connect socket getaddrinfo fail: ${t.message}", 1)
                }
                is SocketTimeoutException -> {
                    reportError("connect socket fail: timeout", -2)
                }
                else -> {
                    reportError("connect socket fail: ${t.message}", -2)
                }
            }
            // Every failure in this block ends with onClose after its onError.
            listener.onClose(socketId)
        }
    }

    /**
     * Closes the stream without touching connected or the listener; a read blocked in receiveLoop
     * on another thread then fails with an exception.
     */
    fun closeSocket() {
        try {
            socket?.close()
        } catch (t: Exception) {
            // close failures are ignored
        }
    }

    private fun notifyConnected() {
        connected = true
        listener.onConnect(socketId)
    }

    private fun receiveLoop(socket: Socket) {
        // Endpoint details are captured once and reused for every message.
        val remoteAddr = socket.inetAddress.hostAddress
        val remoteFamily = if (socket.inetAddress is Inet4Address) "IPv4" else "IPv6"
        val remotePort = socket.port
        val localAddr = socket.localAddress.hostAddress
        val localFamily = if (socket.localAddress is Inet4Address) "IPv4" else "IPv6"
        val localPort = socket.localPort
        val inputStream = try {
            socket.getInputStream()
        } catch (t: Exception) {
            reportError("recv socket fail: ${t.message}", -2)
            return
        }

        // Each read delivers at most 4096 bytes, so sender message boundaries are not kept: 10000
        // bytes may arrive as 4096, 4096 and 1808 in three onMessage calls, or split another way.
        val buffer = ByteArray(4096)

        try {
            var count: Int
            while (true) {
                count = inputStream.read(buffer)
                if (count != -1) {
                    // Only the first count bytes are encoded, and NO_WRAP keeps line breaks out of
                    // the string.
                    val message = Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP)
                    val payload = JSONObject()
                        .put("message", message)
                        .put("remoteInfo", JSONObject()
                            .put("address", remoteAddr)
                            .put("port", remotePort)
                            .put("family", remoteFamily)
                            .put("size", count))
                        .put("localInfo", JSONObject()
                            .put("address", localAddr)
                            .put("port", localPort)
                            .put("family", localFamily))
                        .put("size", count)
                    listener.onMessage(socketId, payload)
                    continue
                } else {
                    break
                }
            }

            // read returns -1 when the peer ends the stream, and that is still reported as a -2
            // error.
            reportError("recv socket fail: remote socket $socketId closed", -2)
        } catch (t: Exception) {
            try {
                // After close() has cleared connected, the read exception it causes is not
                // reported.
                if (connected) {
                    reportError("recv socket fail: ${t.message}", -2)
                }
            } catch (inner: Exception) {
                reportError("recv socket fail: ${inner.message}", -2)
            }
        }
    }

    fun send(bytes: ByteArray) {
        if (!connected) {
            reportError("send socket tcp not call accept or connect", -1)
            return
        }

        socket?.let {
            try {
                it.getOutputStream().write(bytes)
            } catch (t: Exception) {
                reportError("send socket fail: ${t.message}", -2)
            }
        }
    }

    fun close() {
        if (!connected) {
            reportError("close socket tcp not call bind or connect", -1)
            return
        }
        // The flag is cleared before closing so that the read failure in receiveLoop stays silent.
        connected = false
        closeSocket()
        listener.onClose(socketId)
    }

    private fun reportError(errMsg: String, errCode: Int) {
        listener.onError(socketId, errMsg, errCode)
    }

}
