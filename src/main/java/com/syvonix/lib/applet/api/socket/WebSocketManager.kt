/*
 * Keeps at most one WebSocketTask per socketId and turns each task's events into JSON messages for
 * host.sendToServiceJSBridge. connect replaces any task already bound to the same id, and bumps a
 * per-id generation first so that the replaced task's late callbacks are dropped. A close info
 * stored with setCloseInfo overrides the code and reason reported on close and mutes error events
 * until the task finishes, when it is removed on the UI thread. connect, send and close return
 * null on success or an error message.
 */
package com.syvonix.lib.applet.api.socket

import okio.ByteString
import com.syvonix.lib.applet.main.host.Host
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

internal class WebSocketManager(private val host: Host) : WebSocketTask.TaskCallback {

    /**
     * Each socketId appears at most once here, because connect removes any old entry before adding
     * the new one.
     */
    private val webSocketClients: MutableList<WebSocketTask> by lazy { ArrayList<WebSocketTask>() }

    // Close infos set in advance take precedence over the ones reported by the socket
    private val closeInfos = ConcurrentHashMap<String, CloseInfo>()

    // Generation of the task currently bound to each socketId
    private val generations = ConcurrentHashMap<String, Int>()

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

        // On a reconnect, the generation is bumped before the old task is closed, so its onClose
        // and onTaskFinished fail the live check in callbackFor. The applet then hears only about
        // the new socket.
        if (webSocketTask != null) {
            webSocketClients.remove(webSocketTask)
            generations.merge(socketId, 1, Int::plus)
            webSocketTask.close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
        }
        webSocketTask = WebSocketTask(host, socketId, callbackFor(socketId))
        val error = webSocketTask.connect(url, header, protocols, timeout, pingInterval)
        // After a connect error the new task is not stored, so later send or close calls for this
        // id report that it does not exist.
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
            // The entry is removed before closing, which frees the id for a new connect while this
            // socket is still shutting down. Its close events still arrive because the generation
            // is unchanged.
            webSocketClients.remove(this)
            if (close(code, reason)) return null
            return "failed to close"
        }
        return "WebSocket with socketId $socketId does not exist"
    }

    private fun callbackFor(socketId: String): WebSocketTask.TaskCallback {
        // Captures the generation current when the task is created. Example: the first connect of
        // an id finds no entry and captures 0. A second connect merges the value to 1 before
        // building its callback, so the first task's callbacks compare 1 with 0 and are ignored,
        // while the new callbacks match.
        val generation = generations[socketId] ?: 0
        return object : WebSocketTask.TaskCallback {
            private fun live() = (generations[socketId] ?: 0) == generation
            override fun onClose(socketId: String, code: Int, reason: String?) {
                if (live()) this@WebSocketManager.onClose(socketId, code, reason)
            }
            override fun onOpen(socketId: String, header: JSONObject) {
                if (live()) this@WebSocketManager.onOpen(socketId, header)
            }
            override fun onError(socketId: String, errCode: Int, errMsg: String) {
                if (live()) this@WebSocketManager.onError(socketId, errCode, errMsg)
            }
            override fun onTaskFinished(socketId: String) {
                if (live()) this@WebSocketManager.onTaskFinished(socketId)
            }
            override fun onMessageText(socketId: String, data: String) {
                if (live()) this@WebSocketManager.onMessageText(socketId, data)
            }
            override fun onMessageBytes(socketId: String, bytes: ByteString) {
                if (live()) this@WebSocketManager.onMessageBytes(socketId, bytes)
            }
        }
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
            // The socket's own values are used otherwise; a null reason leaves the key out, since
            // JSONObject.put with null removes the entry.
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
        // Errors are muted while a close info is pending for the id, so a close with a preset
        // reason is reported only through onSocketClose.
        if (!hasCloseInfo(socketId)) {
            host.sendToServiceJSBridge("onSocketError", json.toString())
        }
    }

    override fun onTaskFinished(socketId: String) {
        // This ends the period in which a preset close info shadows the socket's values and mutes
        // errors for this id.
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
        // Binary frames travel as base64 text with isBase64 set, so the receiver can tell them
        // apart from text frames sharing the onSocketMessage event.
        json.put("data", bytes.base64())
        json.put("isBase64", true)
        host.sendToServiceJSBridge("onSocketMessage", json.toString())
    }

    fun destroy() {
        // Each task is closed with the normal code 1000, and then all tasks and preset close infos
        // are dropped; generations are kept.
        webSocketClients.forEach {
            it.close(1000, "applet destroy")
        }
        webSocketClients.clear()
        closeInfos.clear()
    }
}
