/*
 * Holds one process-wide devtools session that links a transport to a DebuggerConfig and a
 * LoadContext, then routes websocket traffic through them. init and bind may come in either order,
 * because both end in dispatchIfReady. That call binds the two components only once everything
 * they need exists. setChannel gives the websocket to both components and keeps it for outgoing
 * sends. reset drops every reference, so init, bind and setChannel must run again before the
 * manager works.
 */
package com.syvonix.lib.applet.devtools.message

import android.os.Handler
import com.syvonix.lib.applet.debugger.json.ObjectMapper as JsonConverter
import com.syvonix.lib.applet.debugger.inspector.protocol.command.CommandPayload as Notification
import com.syvonix.lib.applet.debugger.remotedebug.message.RemoteMessageBody as DomainMessage
import com.syvonix.lib.applet.debugger.remotedebug.message.RemoteMessage as Envelope
import com.syvonix.lib.applet.devtools.transport.ForwardingTransport
import okhttp3.WebSocket as MessageChannel
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

object DevToolsManager {

    private var transport: Transport? = null

    private var channel: MessageChannel? = null

    private var agent: DebuggerConfig? = null

    private var handlerSet: LoadContext? = null

    /**
     * Weak references keep the manager from holding the handler and listener alive; once either is
     * collected, binding silently stops happening.
     */
    private var handlerRef: WeakReference<Handler>? = null

    private var listenerRef: WeakReference<Listener>? = null

    private var serializer: JsonConverter = JsonConverter()

    var label: String = ""
        private set

    @JvmStatic
    fun init(transport: Transport) {
        this.transport = transport
        this.agent = DebuggerConfig(transport)
        this.handlerSet = LoadContext()

        // If bind already ran, the components get bound here; otherwise binding waits for bind.
        dispatchIfReady()
    }

    fun bind(listener: Listener, handler: Handler) {
        this.listenerRef = WeakReference(listener)
        this.handlerRef = WeakReference(handler)

        dispatchIfReady()
    }

    // Binds agent and handler set only once listener, handler and both components are available
    private fun dispatchIfReady() {
        val listener = listenerRef?.get()
        val handler = handlerRef?.get()
        val manager = agent
        val handlerSet = handlerSet
        // A failed check is not retried; binding happens only on a later init or bind call.
        if (listener != null && handler != null && manager != null && handlerSet != null) {
            bindAll(manager, handlerSet, handler, listener)
        }
    }

    private fun bindAll(config: DebuggerConfig, context: LoadContext, handler: Handler, listener: Listener) {
        config.bind(handler, listener)
        context.bind(handler, listener)
    }

    /**
     * Before init the agent and handler set are null, so only the field below receives the
     * channel.
     */
    fun setChannel(newChannel: MessageChannel) {
        agent?.setChannel(newChannel)
        handlerSet?.setChannel(newChannel)
        channel = newChannel

    }

    fun sendMessage(jsonStr: String) {
        // Sends before setChannel or after reset are dropped without error.
        channel?.send(jsonStr)
    }

    fun forwardMessage(appId: String, jsonStr: String) {
        transport?.let {
            // Other transport types ignore forwarded messages.
            if (it is ForwardingTransport) {
                it.forward(appId, jsonStr)
            }
        }
    }

    fun sendEvent(domain: String?, notification: JSONObject?) {
        // The notification goes out with a null id under the "runtime" body, converted to a
        // JSONObject and then to a string.
        val json = serializer.convert(Envelope(
            DomainMessage(
                "runtime",
                Notification(null, domain, notification)
            )), JSONObject::class.java).toString()
        channel?.send(json)
    }

    @Throws(JSONException::class)
    fun handleMethod(method: String, params: JSONObject?) {
        // Method names that match no CodecConfig entry are ignored, as are all calls made before
        // init.
        when(method) {
            CodecConfig.startMethod() -> agent?.start()
            CodecConfig.pauseMethod() -> agent?.pause()
            CodecConfig.updateMethod() -> agent?.update(params)
            CodecConfig.configureMethod() -> agent?.configure(params)
        }
    }

    fun notifyBackground() {
        agent?.pause()
    }

    fun notifyForeground() {
        agent?.resume()
    }

    /**
     * The serializer survives a reset; everything else must be set up again.
     */
    fun reset() {
        listenerRef?.clear()
        listenerRef = null
        handlerRef?.clear()
        handlerRef = null
        handlerSet = null
        agent = null
        transport = null
        channel = null
    }
}
