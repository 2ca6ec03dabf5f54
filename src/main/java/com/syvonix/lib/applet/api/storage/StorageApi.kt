/*
 * Routes storage event names from the applet bridge to one shared StorageModuleHandler. Names
 * ending in Sync go through the String-returning invoke and get their JSON reply back directly.
 * The other names go through the callback-based invoke and report through ICallback. Each private
 * helper only forwards its arguments, so all validation, limits and persistence live in the
 * handler.
 */
package com.syvonix.lib.applet.api.storage

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class StorageApi(host: Host) : SyncApi(host.activity) {

    /**
     * The handler is built on first use, so its preference migration and initial size scan run
     * when the first storage event is dispatched, not when this API is constructed. Kotlin's
     * default lazy is synchronized, so concurrent first calls still create only one handler.
     */
    private val storageModuleHandler: StorageModuleHandler by lazy { StorageModuleHandler(host, this) }

    /**
     * Returns the handler's JSON reply string for one of the seven Sync events handled here, or
     * null for any other name.
     */
    override fun invoke(event: String, params: JSONObject): String? {
        return when (event) {
            "setStorageSync" -> setStorageSync(event, params)
            "getStorageSync" -> getStorageSync(event, params)
            "batchGetStorageSync" -> batchGetStorageSync(event, params)
            "batchSetStorageSync" -> batchSetStorageSync(event, params)
            "removeStorageSync" -> removeStorageSync(event, params)
            "clearStorageSync" -> clearStorageSync(event)
            "getStorageInfoSync" -> getStorageInfoSync(event)
            else -> null
        }
    }

    /**
     * An event name outside the seven handled here falls through the when without touching the
     * callback, so the caller receives neither a success nor a failure.
     */
    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> setStorage(event, params, callback)
            "getStorage" -> getStorage(event, params, callback)
            "batchGetStorage" -> batchGetStorage(event, params, callback)
            "batchSetStorage" -> batchSetStorage(event, params, callback)
            "removeStorage" -> removeStorage(params, callback)
            "clearStorage" -> clearStorage(callback)
            "getStorageInfo" -> getStorageInfo(callback)
        }
    }

    /**
     * Lists the fourteen names accepted by the two invoke methods, each paired as its asynchronous
     * form and its Sync form.
     */
    override fun apis() = arrayOf(
            "setStorage", "setStorageSync",
            "getStorage", "getStorageSync",
            "batchSetStorage", "batchSetStorageSync",
            "batchGetStorage", "batchGetStorageSync",
            "getStorageInfo", "getStorageInfoSync",
            "removeStorage", "removeStorageSync",
            "clearStorage", "clearStorageSync")

    private fun setStorageSync(event: String, params: JSONObject) = storageModuleHandler.setStorageSync(event, params)

    private fun setStorage(event: String, params: JSONObject, callback: ICallback) = storageModuleHandler.setStorage(event, params, callback)

    private fun getStorage(event: String, params: JSONObject, callback: ICallback) = storageModuleHandler.getStorage(event, params, callback)

    private fun getStorageSync(event: String, params: JSONObject) = storageModuleHandler.getStorageSync(event, params)

    private fun batchGetStorage(event: String, params: JSONObject, callback: ICallback) = storageModuleHandler.batchGetStorage(event, params, callback)

    private fun batchGetStorageSync(event: String, params: JSONObject) = storageModuleHandler.batchGetStorageSync(event, params)

    private fun batchSetStorage(event: String, params: JSONObject, callback: ICallback) = storageModuleHandler.batchSetStorage(event, params, callback)

    private fun batchSetStorageSync(event: String, params: JSONObject) = storageModuleHandler.batchSetStorageSync(event, params)

    private fun removeStorage(params: JSONObject, callback: ICallback) = storageModuleHandler.removeStorage(params, callback)

    private fun removeStorageSync(event: String, params: JSONObject) = storageModuleHandler.removeStorageSync(event, params)

    private fun clearStorage(callback: ICallback) = storageModuleHandler.clearStorage(callback)

    private fun clearStorageSync(event: String) = storageModuleHandler.clearStorageSync(event)

    private fun getStorageInfo(callback: ICallback) = storageModuleHandler.getStorageInfo(callback)

    private fun getStorageInfoSync(event: String) = storageModuleHandler.getStorageInfoSync(event)

}
