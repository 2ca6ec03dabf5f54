package com.syvonix.lib.applet.api.network

import android.app.Activity
import com.syvonix.lib.applet.modules.common.NetworkUtils
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * The timings of one call (`enableProfile`), taken from the client's call events, in ms since the
 * epoch, with the peer, the protocol and the bytes sent and received; `collect` hands them over
 * with the device's network type.
 */
class ProfileCollector : EventListener() {
    private val profile = LinkedHashMap<String, Any>()

    private fun mark(name: String) {
        profile[name] = System.currentTimeMillis()
    }

    override fun callStart(call: Call) = mark("fetchStart")
    override fun dnsStart(call: Call, domainName: String) = mark("domainLookUpStart")
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = mark("domainLookUpEnd")
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        mark("connectStart")
        profile["peerIP"] = inetSocketAddress.address?.hostAddress.orEmpty()
        profile["port"] = inetSocketAddress.port
    }

    override fun secureConnectStart(call: Call) = mark("SSLconnectionStart")
    override fun secureConnectEnd(call: Call, handshake: Handshake?) = mark("SSLconnectionEnd")
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        mark("connectEnd")
        profile["protocol"] = protocol?.toString().orEmpty()
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        profile["socketReused"] = profile.containsKey("connectStart").not()
    }

    override fun requestHeadersStart(call: Call) = mark("requestStart")
    override fun requestHeadersEnd(call: Call, request: Request) = mark("requestEnd")
    override fun requestBodyEnd(call: Call, byteCount: Long) {
        mark("requestEnd")
        profile["sendBytesCount"] = byteCount
    }

    override fun responseHeadersStart(call: Call) = mark("responseStart")
    override fun responseHeadersEnd(call: Call, response: Response) = Unit
    override fun responseBodyEnd(call: Call, byteCount: Long) {
        mark("responseEnd")
        profile["receivedBytedCount"] = byteCount
    }

    fun collect(activity: Activity): Map<String, Any> =
        LinkedHashMap(profile).apply { put("estimate_nettype", NetworkUtils.getNetworkType(activity)) }
}
