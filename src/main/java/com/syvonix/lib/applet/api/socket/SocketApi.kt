/*
 * Lets applets open, message and close WebSocket connections by event name, delegating every
 * operation to one WebSocketManager per instance. The manager is created on the first invoke and
 * destroyed in onDestroy only if it exists. Opening a socket first requires a domain checker, a
 * WebSocket-scheme URL and a LEGAL domain result, then adds a Referer header and normalises ping
 * interval and timeout. Manager calls return null on success or an error string that is passed to
 * fail.
 */
package com.syvonix.lib.applet.api.socket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.modules.ext.isWebSocketUrl
import com.syvonix.lib.applet.modules.ext.toList
import com.syvonix.lib.applet.modules.log.FLog
import okio.ByteString
import com.syvonix.lib.applet.utils.RefererUtils
import org.json.JSONObject

/**
 * Socket 相关能力
 */
class SocketApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * WebSocket管理类
     */
    private lateinit var webSocketManager: WebSocketManager

    override fun apis(): Array<String> {
        return arrayOf(
            "createSocketTask",
            "closeSocket",
            "sendSocketMessage"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event:$event, param:$param")
        // The manager is built lazily here, so close and send always find it initialised once any
        // event has arrived.
        if (!this::webSocketManager.isInitialized) {
            webSocketManager = WebSocketManager(host)
        }
        when (event) {
            "createSocketTask" -> {
                createSocketTask(param, callback)
            }
            "sendSocketMessage" -> {
                sendSocketMessage(param, callback)
            }
            "closeSocket" -> {
                closeSocket(param, callback)
            }
        }
    }

    private fun createSocketTask(param: JSONObject, callback: ICallback) {
        val domainChecker = host.finContext.domainChecker
        // Without a domain checker the socket is refused with a bare onFail and no message.
        if (null == domainChecker) {
            callback.onFail()
            return
        }
        val socketUrl = param.optString("url")
        // A URL without a WebSocket scheme is reported as an illegal domain before the domain list
        // is consulted.
        if (!socketUrl.isWebSocketUrl()) {
            illegalDomain(callback, socketUrl)
            return
        }
        val checkResult = domainChecker.checkSocketDomain(socketUrl)
        if (checkResult != DomainCheckResult.LEGAL) {
            illegalDomain(callback, "createSocketTask", checkResult)
            return
        }
        val socketId = param.optString("socketId")
        // When the caller supplied a header object, the Referer is written into that same object.
        val headerParams = param.optJSONObject("header") ?: JSONObject()
        val referer = RefererUtils.getReferer(host.finAppInfo)
        if (referer.isNotEmpty()) {
            headerParams.put("Referer", referer)
        }
        val protocols = param.optJSONArray("protocols")
        // Default 20000 ms; negative values clamp to 0, e.g. -5 becomes 0.
        val pingInterval = param.optLong("pingInterval", 20 * 1000).coerceAtLeast(0)
        // Non-positive timeouts fall back to the 60000 ms default, e.g. 0 becomes 60000.
        val timeout = param.optLong("timeout", 60 * 1000).let { if (it > 0) it else 60 * 1000 }
        try {
            val error = webSocketManager.connect(
                socketId,
                socketUrl,
                headerParams,
                protocols.toList<String>(),
                timeout,
                pingInterval
            )
            // Exceptions thrown by connect are caught below and reported with their message, or ""
            // when it is null.
            if (error == null) callback.onSuccess(null) else fail(callback, error)
        } catch (e: Exception) {
            fail(callback, e.message.orEmpty())
        }
    }

    private fun closeSocket(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val code = param.optInt("code", 1000)
        // Only 1000 or a code from 3000 to 4999 is accepted; e.g. 1001 is rejected and 3500
        // passes. A missing code defaults to 1000.
        if (code != 1000 && (3000 > code || 4999 < code)) {
            fail(callback, "closeSocket:fail wcwss invalid code, the code must be either 1000, or between 3000 and 4999")
            return
        }
        val reason = param.optString("reason")
        val error = webSocketManager.close(socketId, code, reason)
        if (error == null) {
            // Close info is stored only after close reported no error, keyed by socketId.
            webSocketManager.setCloseInfo(socketId, CloseInfo(code, reason))
            callback.onSuccess(null)
        } else {
            fail(callback, error)
        }
    }

    private fun sendSocketMessage(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")
        // With isBase64 set, the data is decoded to bytes. Malformed input throws
        // IllegalArgumentException, which fails the call and returns before anything is sent.
        val error = if (param.optBoolean("isBase64")) {
            val byteData = try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                fail(callback, e.message.orEmpty())
                return
            }
            val byteString = ByteString.of(byteData, 0, byteData.size)
            webSocketManager.sendBytes(socketId, byteString)
        } else {
            webSocketManager.sendText(socketId, data)
        }
        if (error == null) callback.onSuccess(null) else fail(callback, error)
    }

    /**
     * The manager exists only if invoke ran at least once.
     */
    override fun onDestroy() {
        if (this::webSocketManager.isInitialized) webSocketManager.destroy()
    }

    companion object {
        private const val TAG = "WebSocketModule"
    }

}
