/*
 * Serves the inspector over a local socket by reading the HTTP upgrade request directly and
 * answering the WebSocket handshake. It then hands the socket's streams to OkHttp's WebSocket code
 * as the server side. Each text frame is a JSON-RPC command, sent to the module named before the
 * dot in its method, and the reply goes back on the same socket.
 */
package com.syvonix.lib.applet.debugger.setup.inspector

import android.content.Context
import android.net.LocalSocket
import com.syvonix.lib.applet.debugger.setup.inspector.protocol.InspectorModule
import com.syvonix.lib.applet.debugger.setup.server.SocketHandler
import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.internal.ws.WebSocketProtocol
import okio.Okio
import org.json.JSONObject
import java.security.SecureRandom

/**
 * The inspector's WebSocket endpoint: a connection upgraded to a WebSocket talks JSON-RPC
 * ({"id", "method": "Domain.name", "params"}); each command goes to the module of its domain and
 * is answered with its result, or with an error when no module has the method.
 */
class InspectorSocketHandler(context: Context, private val modules: Iterable<InspectorModule>) : SocketHandler {

    override fun onAccepted(socket: LocalSocket) {
        val source = Okio.buffer(Okio.source(socket.inputStream))
        val sink = Okio.buffer(Okio.sink(socket.outputStream))
        // Reads the request line first, then headers up to the blank line, lowercasing names so
        // the lookups below match any case.
        val requestLine = source.readUtf8LineStrict()
        val headers = generateSequence { source.readUtf8LineStrict().takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val key = headers["sec-websocket-key"]
        // A request without a key or without an Upgrade: websocket header is refused with 404, and
        // SocketServer closes the socket afterwards.
        if (key == null || !headers["upgrade"].equals("websocket", ignoreCase = true)) {
            sink.writeUtf8("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n").flush()
            return
        }
        sink.writeUtf8("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: ${WebSocketProtocol.acceptHeader(key)}\r\n\r\n").flush()
        // Takes the second token of the request line, so "GET /x HTTP/1.1" gives "/x", and falls
        // back to "/" when there is none.
        val path = requestLine.split(' ').getOrElse(1) { "/" }
        val webSocket = RealWebSocket(Request.Builder().url("http://inspector$path").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send(answer(JSONObject(text)).toString())
            }
        }, SecureRandom(), 0)
        // Passing false makes this end follow the server's framing rules, and loopReader below
        // blocks this thread until the connection ends.
        webSocket.initReaderAndWriter("inspector", object : RealWebSocket.Streams(false, source, sink) {
            override fun close() = socket.close()
        })
        webSocket.loopReader()
    }

    private fun answer(command: JSONObject): JSONObject {
        val method = command.optString("method")
        // "Console.enable" picks the module whose domain is Console and calls it with "enable". A
        // method with no dot uses the whole string for both parts.
        val module = modules.firstOrNull { it.domain == method.substringBefore('.') }
        val result = module?.call(method.substringAfter('.'), command.optJSONObject("params"))
        FLog.i("Inspector", "$method -> $result")
        // Echoes the id so the client can pair reply and command, and -32601 is JSON-RPC's
        // method-not-found code.
        val answer = JSONObject().put("id", command.opt("id"))
        return if (result != null) answer.put("result", result)
        else answer.put("error", JSONObject().put("code", -32601).put("message", "Not implemented: $method"))
    }
}
