package com.syvonix.lib.applet.remotedebug

import android.net.LocalSocket
import android.net.LocalSocketAddress
import okhttp3.Dns
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/**
 * Connects HTTP and WebSocket clients to this device's local (abstract) sockets: a URL's host is
 * the socket's name ([buildUrl]); as the client's DNS it names no real address, and as its socket
 * factory it opens the local socket of that name.
 */
class LocalSocketFactory : SocketFactory(), Dns {

    /** The URL of [path] (then [kind]/[id], when given) on the local socket [socketName]. */
    fun buildUrl(socketName: String, path: String, kind: String?, id: String?): String =
        "http://$socketName/$path" + if (kind != null && id != null) "/$kind/$id" else ""

    override fun lookup(hostname: String): List<InetAddress> =
        listOf(InetAddress.getByAddress(hostname, ByteArray(4)))

    override fun createSocket(): Socket = LocalSocketAdapter()

    override fun createSocket(host: String, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress.createUnresolved(host, port)) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket(host, port)

    override fun createSocket(host: InetAddress, port: Int): Socket = createSocket(host.hostName, port)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        createSocket(address.hostName, port)

    /** A socket whose connection is the local socket named by the address's host name. */
    private class LocalSocketAdapter : Socket() {
        private val local = LocalSocket()
        private var closed = false

        override fun connect(endpoint: SocketAddress, timeout: Int) {
            local.connect(LocalSocketAddress((endpoint as InetSocketAddress).hostString))
        }

        override fun connect(endpoint: SocketAddress) = connect(endpoint, 0)
        override fun getInputStream(): InputStream = local.inputStream
        override fun getOutputStream(): OutputStream = local.outputStream
        override fun setSoTimeout(timeout: Int) { local.soTimeout = timeout }
        override fun getSoTimeout(): Int = local.soTimeout
        override fun isConnected() = local.isConnected
        override fun isClosed() = closed
        override fun isInputShutdown() = local.isInputShutdown
        override fun isOutputShutdown() = local.isOutputShutdown
        override fun shutdownInput() = local.shutdownInput()
        override fun shutdownOutput() = local.shutdownOutput()

        override fun close() {
            closed = true
            local.close()
        }
    }
}
