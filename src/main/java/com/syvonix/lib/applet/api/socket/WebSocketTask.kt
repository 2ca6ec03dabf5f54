/*
 * Wraps one OkHttp WebSocket for a socketId. connect derives a client from a lazily built base
 * client, adds optional headers and subprotocols, and opens the socket with a listener that
 * forwards events to the TaskCallback. ErrorMapper turns a failure into a code and message: code
 * 1004 goes to onError and any other code to onClose. Both a failure and a normal closure end with
 * onTaskFinished. close, sendText and sendBytes act on the socket stored by connect and return
 * false before it exists.
 */
package com.syvonix.lib.applet.api.socket

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.debugger.setup.SocketEventReporter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.passThrough
import com.syvonix.lib.applet.modules.ext.trustAllCertificates
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.DomainHostnameVerifier
import com.syvonix.lib.applet.utils.OkHttpUtil
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import org.json.JSONObject

internal class WebSocketTask(
    host: Host,
    val socketId: String,
    private val callback: TaskCallback
) {

    // Maps connection failures to the error codes reported to the applet
    companion object ErrorMapper {

        private val errInvalidIp = ErrorInfo(1004, "open fail:_code:22_msg:Invalid argument" , "连接异常-IP格式错误")
        private val errNoRoute = ErrorInfo(1004, "open fail: _code:113,_msg:No route to host" , "连接异常-IP格式正确，但是IP无效")
        private val errTimeout = ErrorInfo(1004, "open fail:_code:23,_msg:The total timed out" , "连接异常-超时(IP对,端口错)")
        private val errTls = ErrorInfo(1004, "open fail: _code:8,_msg:TLS handshake failed" , "连接异常-SSL证书错误，wss格式不支持")
        private val errServerClosed = ErrorInfo(1006, "", "连接异常-服务器断连")
        private val errAbnormalClose = ErrorInfo(1006, "abnormal closure", "连接异常")

        /**
         * Picks an ErrorInfo by exception type and message text. ConnectException is tested before
         * SocketException because it is a subclass of it. Example: a ConnectException whose cause
         * message contains "No route to host" gives errNoRoute, and one with any other cause or no
         * cause gives errInvalidIp.
         */
        fun map(e: Throwable): ErrorInfo {
            return when (e) {
                is ConnectException -> {
                    if (e.cause?.message?.contains("No route to host") == true) {
                        errNoRoute
                    } else {
                        errInvalidIp
                    }
                }
                is SocketTimeoutException -> {
                    errTimeout
                }
                is SSLException -> {
                    errTls
                }
                is SocketException -> {
                    // Other socket errors and any unlisted throwable give errAbnormalClose; both
                    // branches use code 1006, so they are reported as a close.
                    if (e.message?.contains("Connection reset") == true) {
                        errServerClosed
                    } else {
                        errAbnormalClose
                    }
                }
                else -> {
                    errAbnormalClose
                }
            }
        }

        /**
         * code and errMsg are what the callbacks receive; desc appears only through toString in
         * the log.
         */
        data class ErrorInfo(val code: Int, val errMsg: String, val desc: String) {
            override fun toString(): String {
                return "WebSocketErr(errCode=$code, errMsg=$errMsg, desc=$desc)"
            }
        }
    }

    /**
     * Stays null until connect sets it, which makes close and the send methods return false.
     */
    private var webSocket: WebSocket? = null

    /**
     * The base client has 100-second timeouts and host-specific hostname verification, and is
     * created on the first connect; connect derives its own client from it through newBuilder.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .writeTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .connectTimeout(100, TimeUnit.SECONDS)
            .passThrough()
            .hostnameVerifier(DomainHostnameVerifier(host))
            .apply {
                if (host.finAppConfig.isIgnoreWebviewCertAuth) {
                    trustAllCertificates()
                }
            }.build()
    }

    fun connect(
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long,
        pingInterval: Long
    ): String? {
        val client: OkHttpClient = okHttpClient
            .newBuilder()
            .apply {
                // A positive timeout in milliseconds replaces all three base timeouts, while 0 or
                // a negative value keeps 100 seconds. Example: 5000 gives 5-second connect, read
                // and write timeouts.
                if (timeout > 0) {
                    connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    readTimeout(timeout, TimeUnit.MILLISECONDS)
                    writeTimeout(timeout, TimeUnit.MILLISECONDS)
                }
                // Any non-negative value is applied, including 0; a negative value leaves the base
                // client's setting.
                if (pingInterval >= 0) {
                    pingInterval(pingInterval, TimeUnit.MILLISECONDS)
                }
            }
            .run { build() }
            ?: okHttpClient
        val requestBuilder = Request.Builder().url(url)
        if (header != null) {
            val headerMap = OkHttpUtil.jsonToMap(header)
            requestBuilder.headers(Headers.of(headerMap))
        }
        // Blank names are dropped and the rest are joined into one header. Example: ["chat", " ",
        // "v2"] becomes "chat, v2", and a list left empty after filtering adds no header.
        protocols?.let { nonnullList ->
            nonnullList
                .filterNot { it.isBlank() }
                .takeIf { it.isNotEmpty() }
                ?.run {
                    requestBuilder.addHeader(
                        "Sec-WebSocket-Protocol",
                        joinToString(", ")
                    )
                }
        }
        val request = requestBuilder.build()
        // connect itself always returns null; connection failures arrive later through onFailure.
        webSocket = SocketEventReporter(client)
            .newWebSocket(request, object : WebSocketListener() {
                override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                    FLog.d(
                        "WebSocketClient",
                        "onFailure error=$error, response=${response?.toString()}"
                    )
                    val webSocketErr = map(error)
                    // Connection errors (1004) are reported as errors, everything else as a close
                    webSocketErr.run {
                        if (code != 1004) {
                            callback.onClose(socketId, this.code, errMsg)
                        } else {
                            callback.onError(socketId, this.code, errMsg)
                        }
                    }
                    // A failure ends the task just as onClosed does, which lets the manager drop
                    // any preset close info for this id.
                    callback.onTaskFinished(socketId)
                    FLog.d("WebSocketClient", "onFailure error= $webSocketErr")
                }

                // Closing
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // This only logs; the callback hears nothing until onClosed or onFailure.
                    FLog.d("WebSocketClient", "onClosing code=$code, reason=$reason")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    FLog.d("WebSocketClient", "onMessage text=$text")
                    callback.onMessageText(socketId, text)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    FLog.d("WebSocketClient", "onMessage bytes=$bytes")
                    callback.onMessageBytes(socketId, bytes)
                }

                // Closed
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.d("WebSocketClient", "onClosed code=$code, reason=$reason")
                    // onClose comes before onTaskFinished, so a preset close info is still present
                    // when the close event is built.
                    callback.onClose(socketId, code, reason)
                    callback.onTaskFinished(socketId)
                }

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    FLog.d("WebSocketClient", "onOpen response=$response")
                    val header = response.headers()
                    val responseHeader = JSONObject()
                    // A repeated header name keeps only its last value, because put overwrites the
                    // earlier entry.
                    for (i in 0 until header.size()) {
                        responseHeader.put(header.name(i), header.value(i))
                    }
                    callback.onOpen(socketId, responseHeader)
                }
            })
        return null
    }

    fun close(code: Int, reason: String?): Boolean {
        return webSocket?.close(code, reason) ?: false
    }

    fun sendText(text: String): Boolean {
        return webSocket?.send(text) ?: false
    }

    fun sendBytes(bytes: ByteString): Boolean {
        return webSocket?.send(bytes) ?: false
    }

    /**
     * Each event carries the task's socketId; WebSocketManager implements this interface and wraps
     * it per task to filter out stale events.
     */
    interface TaskCallback {
        fun onError(socketId: String, errCode: Int, errMsg: String)
        fun onTaskFinished(socketId: String)
        fun onClose(socketId: String, code: Int, reason: String?)
        fun onOpen(socketId: String, header: JSONObject)
        fun onMessageText(socketId: String, data: String)
        fun onMessageBytes(socketId: String, bytes: ByteString)
    }
}
