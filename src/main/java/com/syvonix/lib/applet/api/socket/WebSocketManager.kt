package com.syvonix.lib.applet.api.socket

import okio.ByteString
import com.syvonix.lib.applet.main.host.Host
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

internal class WebSocketManager(private val host: Host) : WebSocketTask.TaskCallback {

    private val webSocketClients: MutableList<WebSocketTask> by lazy { ArrayList<WebSocketTask>() }

    // Close infos set in advance take precedence over the ones reported by the socket
    private val closeInfos = ConcurrentHashMap<String, CloseInfo>()

    fun connect(
        socketId: String,
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long,
        pingInterval: Long
    ): String? {
        var webSocketTask: WebSocketTask?
        webSocketTask = webSocketClients.find { it.socketId == socketId }

        if (webSocketTask == null) {
            webSocketTask = WebSocketTask(host, socketId, this)
        } else {
            webSocketClients.remove(webSocketTask)
            webSocketTask.close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
        }
        val error = webSocketTask.connect(url, header, protocols, timeout, pingInterval)
        error?.run { return error }
        webSocketClients.add(webSocketTask)
        return null
    }

    fun sendText(socketId: String, text: String): String? {
        webSocketClients.find { it.socketId == socketId }?.run {
            if (sendText(text)) return null
            return "failed to send"
        }
        return "WebSocket with socketId $socketId does not exist"
    }

    fun sendBytes(socketId: String, bytes: ByteString): String? {
        webSocketClients.find { it.socketId == socketId }?.run {
            if (sendBytes(bytes)) return null
            return "failed to send"
        }
        return "WebSocket with socketId $socketId does not exist"
    }

    fun close(socketId: String, code: Int, reason: String?): String? {
        webSocketClients.find { it.socketId == socketId }?.run {
            webSocketClients.remove(this)
            if (close(code, reason)) return null
            return "failed to close"
        }
        return "WebSocket with socketId $socketId does not exist"
    }

    private fun getCloseInfo(socketId: String): CloseInfo {
        return closeInfos[socketId] ?: CloseInfo(1000, "")
    }

    private fun hasCloseInfo(socketId: String): Boolean {
        return closeInfos.containsKey(socketId)
    }

    private fun removeCloseInfo(socketId: String) {
        closeInfos.remove(socketId)
    }

    override fun onClose(socketId: String, code: Int, reason: String?) {
        val json = JSONObject()
        json.put("socketId", socketId)
        if (hasCloseInfo(socketId)) {
            getCloseInfo(socketId).run {
                json.put("code", this.code)
                json.put("reason", this.reason)
            }
        } else {
            json.put("code", code)
            json.put("reason", reason)
        }
        host.sendToServiceJSBridge("onSocketClose", json.toString())
    }

    fun setCloseInfo(socketId: String, info: CloseInfo) {
        closeInfos[socketId] = info
    }

    override fun onOpen(socketId: String, header: JSONObject) {
        val json = JSONObject()
        json.put("socketId", socketId)
        json.put("header", header)
        host.sendToServiceJSBridge("onSocketOpen", json.toString())
    }

    override fun onError(socketId: String, errCode: Int, errMsg: String) {
        val json = JSONObject()
            .put("errCode", errCode)
            .put("errMsg", errMsg)
            .put("socketId", socketId)
        if (!hasCloseInfo(socketId)) {
            host.sendToServiceJSBridge("onSocketError", json.toString())
        }
    }

    override fun onTaskFinished(socketId: String) {
        host.activity.runOnUiThread(object : Runnable {
            override fun run() {
                removeCloseInfo(socketId)
            }
        })
    }

    override fun onMessageText(socketId: String, data: String) {
        val json = JSONObject()
        json.put("socketId", socketId)
        json.put("data", data)
        host.sendToServiceJSBridge("onSocketMessage", json.toString())
    }

    override fun onMessageBytes(socketId: String, bytes: ByteString) {
        val json = JSONObject()
        json.put("socketId", socketId)
        json.put("data", bytes.base64())
        json.put("isBase64", true)
        host.sendToServiceJSBridge("onSocketMessage", json.toString())
    }

    fun destroy() {
        webSocketClients.forEach {
            it.close(1000, "applet destroy")
        }
        webSocketClients.clear()
        closeInfos.clear()
    }
}
