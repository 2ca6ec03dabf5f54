/*
 * Wraps one DatagramSocket with a background thread that reads datagrams and hands each one,
 * Base64-encoded, to a Listener. bindPort opens the socket and starts the reader. sendMessage
 * returns an error until a bind has succeeded, and close stops the reader and releases the port.
 * bindPort and the reader's error path both synchronize on the instance, so a reader whose socket
 * was replaced by a rebind exits quietly instead of reporting an error. One receive buffer and one
 * packet are reused for every datagram this instance reads.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.modules.log.FLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException

internal class UdpSocket(val socketId: String, private val listener: Listener) {

    /**
     * Callbacks are invoked on the receive thread, not on the caller of bindPort.
     */
    interface Listener {
        fun onMessage(socketId: String, address: String, family: String, port: Int, size: Int, message: String)
        fun onError(msg: String)
    }

    private val receiveByte: ByteArray by lazy(ReceiveBufferFactory)
    /**
     * Wraps the same array for every receive, so each datagram overwrites the previous one's
     * bytes.
     */
    private val datagramPacket: DatagramPacket by lazy { DatagramPacket(receiveByte, receiveByte.size) }

    @Volatile
    private var localPort: Int? = null
    private var socket: DatagramSocket? = null
    private var receiveThread: Thread? = null
    private var running = false

    private fun receiveLoop() {
        // Captured once so the loop keeps reading the socket it was started for, even after
        // bindPort assigns a newer one.
        val loopSocket = socket
        while (running) {
            try {
                loopSocket?.receive(datagramPacket)
            } catch (e: Exception) {
                // A rebind (it holds the lock while it swaps sockets) replaced this loop's socket; the
                // current one belongs to a newer loop.
                synchronized(this) { if (loopSocket !== socket) return }
                e.printStackTrace()
                listener.onError(e.message ?: "")
                // Resets running and localPort, so a later bindPort opens a fresh socket.
                close()
                return
            }
            val size = datagramPacket.length
            // Only the first size bytes are encoded; the rest of the buffer may still hold older
            // data.
            val message = Base64.encodeToString(datagramPacket.data, 0, size, Base64.NO_WRAP)
            FLog.d(TAG, "receiveMessage message : $message")
            val addr = datagramPacket.address
            val family = if (addr is Inet6Address) USE_IPV6 else USE_IPV4
            listener.onMessage(
                socketId,
                addr.hostAddress,
                family,
                datagramPacket.port,
                size,
                message
            )
            // receive shrinks the packet length to the last datagram's size, for example 10;
            // restoring 1024 keeps the next larger datagram from being truncated to 10 bytes.
            datagramPacket.length = 1024
        }
    }

    private fun startReceiving() {
        val receiveThread = Thread(ReceiveLoopRunnable(this))
        // Set before start so the new thread does not see false and exit at once.
        this.running = true
        receiveThread.start()//接收UDP消息的线程
        this.receiveThread = receiveThread

    }


    /**
     * Returns null on success, otherwise the error message.
     */
    fun sendMessage(address: String, port: Int, buffer: ByteArray, offset: Int, length: Int): String? {
        FLog.d(TAG, "sendMessage : $address, $port, $buffer, $offset, $length")
        try {
            // Name resolution happens before the bound check, so a bad host is reported even on an
            // unbound socket.
            val inetAddress = InetAddress.getByName(address)
            val udpPacket = DatagramPacket(buffer, offset, length, inetAddress, port)
            val boundSocket = socket ?: return "socket is not bound"
            boundSocket.send(udpPacket)
            if (FLog.isEnableLog) FLog.d(TAG, "sendMessage succeed : ${String(buffer, Charsets.UTF_8)}, $address, $port")
        } catch (e: Exception) {
            if (FLog.isEnableLog) FLog.d(TAG, "sendMessage failed : ${String(buffer, Charsets.UTF_8)}, $address, $port")
            // Any exception, including unresolved hosts and send failures, becomes the returned
            // message, or an empty string when it has none.
            return e.message ?: ""
        }
        return null
    }

    /**
     * Returns the bound local port (null if unbound) and the bind error message, if any.
     */
    @Synchronized
    fun bindPort(port: Int?): Pair<Int?, String?> {
        // With no port requested and a socket already bound, nothing changes and the current port
        // is returned.
        if (port == null) {
            if (localPort == null) {
                try {
                    socket = DatagramSocket()
                    localPort = socket!!.localPort
                    startReceiving()
                } catch (e: SocketException) {
                    e.printStackTrace()
                    // localPort is assigned only after the socket opens, so a failure here still
                    // returns the previous value, null on a first bind.
                    return localPort to e.localizedMessage
                }
            }
        } else  {
            if (localPort == null) {
                try {
                    socket = DatagramSocket(port)
                    localPort = socket!!.localPort
                    startReceiving()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return localPort to e.localizedMessage
                }
            } else {
                // Closing the old socket unblocks its reader, which then waits on this lock and
                // exits because socket no longer matches its captured one.
                if (port != localPort) {
                    close()
                }
                try {
                    socket = DatagramSocket(port)
                    localPort = socket!!.localPort
                    startReceiving()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return localPort to e.localizedMessage
                }
            }
        }
        return localPort to null
    }

    /**
     * Closing the socket makes a blocked receive throw, which is how the reader thread leaves its
     * wait.
     */
    fun close() {
        running = false
        try {
            receiveThread?.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket?.close()
        localPort = null
    }

    /**
     * Runs receiveLoop of the given UdpSocket on the receive thread.
     */
    private class ReceiveLoopRunnable(private val socket: UdpSocket): Runnable {

        override fun run() {
            socket.receiveLoop()
        }

    }

    companion object {
        private const val TAG = "UDPSocket"
        /**
         * Family labels sent to the listener, chosen by whether the sender's address is
         * Inet6Address.
         */
        private const val USE_IPV4 = "IPv4"
        private const val USE_IPV6 = "IPv6"
    }

}
