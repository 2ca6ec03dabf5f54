/*
 * Exposes four JavaScript-callable entry points that log each call unless the event is a
 * high-frequency one, then hand it to the IJSBridge. WebView runs @JavascriptInterface methods on
 * a background thread, so bridge work is posted to the main looper. The exception is asynchronous
 * innerAudio calls in games, which go to a private HandlerThread that is started on first use. An
 * ON_DESTROY observer on the host activity sets a disabled flag and quits that thread, and after
 * that the thread is never recreated.
 */
package com.syvonix.lib.applet.jsbridge

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

class JsInterface(host: Host?, private val bridge: IJSBridge) {
    /**
     * Fixed at construction. A null host or missing app info counts as not a game, so innerAudio
     * then takes the main-thread path.
     */
    private val isGame: Boolean = host?.finAppInfo?.isGame ?: false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var handlerThread: HandlerThread? = null
    private var threadHandler: Handler? = null
    /**
     * Once true, ensureThread creates nothing, so threadHandler stays null and posts of game
     * innerAudio work are skipped.
     */
    private var disabled = false

    init {
        host?.activity?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                destroy()
            }
        })
    }

    // High-frequency events are not logged
    private fun isLoggable(event: String?) = when (event) {
        "reportApmMonitor", "custom_event_vdSync", "addPerformance",
        "custom_event_vdSyncBatch", "custom_event_consoleForwardLogs",
        "updateTraceEvents" -> false
        else -> true
    }

    private fun destroy() {
        disabled = true
        quitThread()
    }

    private fun quitThread() {
        handlerThread?.quitSafely()
        handlerThread = null
        threadHandler = null
    }

    private fun ensureThread() {
        if (!disabled && handlerThread == null) {
            handlerThread = HandlerThread("JSInterface-HandlerThread")
                .apply {
                    start()
                    this@JsInterface.threadHandler = Handler(looper)
                }
        }
    }

    /**
     * Returns the bridge's synchronous answer when it is non-empty. Otherwise the event is emitted
     * asynchronously with the callback id as text, and the null or empty result is returned, so
     * the page must wait for the callback.
     */
    @JavascriptInterface
    fun invokeHandler(event: String?, params: String?, callbackId: Int): String? {
        if (isLoggable(event)) {
            FLog.d(bridge.bridgeTag, "invoke event:$event params:$params callbackId:$callbackId")
        }
        val result = bridge.callSync(event, params)
        if (!result.isNullOrEmpty()) {
            return result
        }
        // The early return keeps a game's innerAudio work off the main looper.
        if (isGame && event == "innerAudio") {
            ensureThread()
            threadHandler?.post {
                bridge.emitTo(event, params.orEmpty(), callbackId.toString())
            }
            return result
        }
        mainHandler.post {
            bridge.emitTo(event, params.orEmpty(), callbackId.toString())
        }
        return result
    }

    @JavascriptInterface
    fun publishHandler(event: String?, params: String?, viewIds: String?) {
        if (isLoggable(event)) {
            FLog.d(bridge.bridgeTag, "publish event:$event viewIds:$viewIds")
        }
        mainHandler.post {
            bridge.reply(event, params, viewIds)
        }
    }

    @JavascriptInterface
    fun webInvokeHandler(event: String?, params: String?, callbackId: Int) {
        if (isLoggable(event)) {
            FLog.d(bridge.bridgeTag, "webInvoke event:$event params:$params callbackId:$callbackId")
        }
        mainHandler.post {
            bridge.dispatch(event, params, callbackId.toString())
        }
    }

    @JavascriptInterface
    fun webPublishHandler(event: String?, params: String?, viewIds: String?) {
        if (isLoggable(event)) {
            FLog.d(bridge.bridgeTag, "webPublish event:$event viewIds:$viewIds")
        }
        mainHandler.post {
            bridge.unsubscribe(event, params, viewIds)
        }
    }

}
