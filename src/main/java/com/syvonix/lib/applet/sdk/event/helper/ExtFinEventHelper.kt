package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageStack
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** The plug-ins' event receivers, registered for as long as their plug-in lives. */
object ExtFinEventHelper {

    private val handlers = CopyOnWriteArrayList<ExtFinEventHandler>()

    fun registerEventHandler(handler: ExtFinEventHandler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler)
        }
    }

    fun unregisterEventHandler(handler: ExtFinEventHandler) {
        handlers.remove(handler)
    }

    internal fun eventHandlers(): List<ExtFinEventHandler> = handlers

    /**
     * A plug-in's event to the applet's service layer (for a page: its web view id). [sign] is the
     * plug-in's digest of the event; the service bridge takes no signature, so it is not sent.
     */
    fun notifyServiceSubscribeHandler(host: Host, event: String, data: String, viewId: Int, sign: String) {
        host.sendToServiceJSBridge(event, data, viewId)
    }

    /**
     * A plug-in's event to the script of the pages [webViewIds] names (comma-separated web view ids),
     * or, when it names none, of the top page. [context] tells what the event concerns (a native
     * component's id); [sign] is the plug-in's digest, which the page bridge does not take.
     */
    fun notifyPageSubscribeHandler(host: Host, event: String, data: String, webViewIds: String?, sign: String, context: JSONObject?) {
        val stack = host.getPageContainer() as? PageStack ?: return
        val ids = webViewIds?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toIntArray()
        if (ids != null && ids.isNotEmpty()) {
            stack.dispatch(event, data, ids)
        } else {
            stack.getCurrentPage()?.sendToPageJSBridge(event, data)
        }
    }
}
