package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.api.appinfo.WebModuleApi
import com.syvonix.lib.applet.api.dialog.KeyboardApi
import com.syvonix.lib.applet.api.registry.MapFactory
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiDispatcher
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * The JS-API handlers of one applet's pages: each handler is created once, registered under every
 * name its `apis()` gives, and reached by name. The answer to an asynchronous call goes back to the
 * calling bridge with the call's callback id; a synchronous call returns its JSON string.
 */
open class ApiRegistry(protected val host: Host, protected val storeConfig: FinStoreConfig?) {

    private val apis = MapFactory()

    private val handlers = LinkedHashSet<IApi>()

    /** Callbacks of calls that started an activity for a result, by request code. */
    private val resultCallbacks = HashMap<Int, ICallback>()

    /**
     * The handlers this registry holds: the page layer's (a page's own calls that its page core does
     * not route, e.g. getSelectedTextRange, hideKeyboard; its `<web-view>` page's JSSDK calls, which
     * reach the host app's own APIs by name).
     */
    protected open fun createApis(): List<IApi> = listOf(
        KeyboardApi(host),
        WebModuleApi(host.activity, host, FinAppClient.extensionApiManager.registeredApis.values.distinct())
    )

    fun initialize() {
        createApis().forEach { register(it) }
    }

    private fun register(api: IApi) {
        handlers += api
        api.apis().forEach { name -> apis[name] = { api } }
        api.onCreate()
    }

    fun getApi(name: String?): IApi? = apis[name.orEmpty()]?.invoke() as? IApi

    fun isRegistered(name: String?): Boolean = apis.containsKey(name.orEmpty())

    /**
     * Runs an asynchronous call; the answer reaches JS through [bridge] with the event's callback
     * id (Event.webViewIds). A name no handler holds is answered as a failure.
     */
    fun invokeAsync(event: Event, bridge: IJSBridge) {
        val callback = BridgeCallback(event, bridge)
        val api = getApi(event.name)
        if (api == null && FinAppClient.extensionApiManager.registeredApis.containsKey(event.name)) {
            // The host app's APIs are registered in the main process: the call goes there.
            host.callInMainProcess(event.name.orEmpty(), event.params.takeUnless { it.isNullOrEmpty() } ?: "{}", IpcAnswer(callback))
            return
        }
        if (api == null) {
            FLog.w(TAG, "no handler for ${event.name}")
            callback.onFail(apiFail(event.name, "not supported"))
            return
        }
        val params = try {
            JSONObject(event.params.takeUnless { it.isNullOrEmpty() } ?: "{}")
        } catch (e: Exception) {
            callback.onFail(apiFail(event.name, "invalid params"))
            return
        }
        if (api is AppletApi) {
            api.setAppId(host.appId)
        }
        // A dispatcher (the game modules) parses its parameters itself, per handler.
        if (api is ApiDispatcher) {
            api.invokeAsync(event.name.orEmpty(), params.toString(), callback)
            return
        }
        api.invoke(event.name, params, callback)
    }

    /** Runs a synchronous call: the handler's JSON string, or null when no synchronous handler holds the name. */
    fun invokeSync(event: Event): String? {
        val dispatcher = getApi(event.name) as? ApiDispatcher
        if (dispatcher != null) return dispatcher.invokeSync(event.name.orEmpty(), event.params.takeUnless { it.isNullOrEmpty() } ?: "{}")
        val api = getApi(event.name) as? SyncApi ?: return null
        val params = try {
            JSONObject(event.params.takeUnless { it.isNullOrEmpty() } ?: "{}")
        } catch (e: Exception) {
            return apiFail(event.name, "invalid params").toString()
        }
        return api.invoke(event.name, params)
    }

    fun onResume() = handlers.forEach { it.onResume() }

    fun onPause() = handlers.forEach { it.onPause() }

    fun onNewIntent(intent: Intent?) = handlers.forEach { it.onNewIntent(intent) }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks.remove(requestCode)
        // the call that started the activity is answered by its own handler only
        val owner = callback?.event?.let { getApi(it.name) }
        handlers.forEach { it.onActivityResult(requestCode, resultCode, data, callback.takeIf { _ -> it === owner }) }
    }

    fun onDestroy() {
        handlers.forEach { it.onDestroy() }
        handlers.clear()
        apis.clear()
        resultCallbacks.clear()
    }

    /**
     * One call's answer channel: every answer carries `errMsg` ("<api>:ok", "<api>:fail ...",
     * "<api>:cancel") and goes to the calling bridge under the call's callback id.
     */
    /** The main process's answer to a call of the host app's API, to the calling bridge. */
    private class IpcAnswer(private val callback: ICallback) : com.syvonix.lib.applet.ipc.IpcCallback {
        override fun onSuccess(result: String?) = callback.onSuccess(result?.let { JSONObject(it) })
        override fun onFail(code: Int, reason: String?) = callback.onFail()
        override fun onCancel() = callback.onCancel()
    }

    inner class BridgeCallback(private val event: Event, private val bridge: IJSBridge) : ICallback {

        fun getBridge(): IJSBridge = bridge

        private fun answer(result: JSONObject?, status: String) {
            val json = result ?: JSONObject()
            if (!json.has("errMsg")) {
                json.put("errMsg", "${event.name}:$status")
            }
            bridge.subscribe(event.webViewIds, json.toString())
        }

        override fun onSuccess(result: JSONObject?) = answer(result, "ok")

        override fun onFail() = answer(null, "fail")

        override fun onFail(result: JSONObject?) = answer(result, "fail")

        override fun onCancel() = answer(null, "cancel")

        override fun onCancel(result: JSONObject?) = answer(result, "cancel")

        override fun getEvent(): Event = event

        override fun startActivity(intent: Intent) {
            host.activity.startActivity(intent)
        }

        @Suppress("DEPRECATION")
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            resultCallbacks[requestCode] = this
            host.activity.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        private const val TAG = "ApiRegistry"
    }
}
