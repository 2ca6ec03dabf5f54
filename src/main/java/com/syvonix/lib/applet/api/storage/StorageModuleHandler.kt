/*
 * Persists applet key-value storage in a private SharedPreferences file named from the app id and
 * user id. It builds success or failure replies for both the callback form and the Sync string
 * form of each operation. Construction first moves older preferences into the current file and
 * then measures it. Every set or remove rescans the file to refresh currentSize, which the set
 * operations compare against a total limit before writing. The set, get, remove and info
 * operations reject a blank preference name first, the set operations then check the total limit,
 * and the key and data checks come last.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.PreferenceUtils
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StorageModuleHandler(private val host: Host, private val syncApi: SyncApi) {
    private val activity = host.activity
    private var cacheFile: File? = null
    /**
     * Holds the total characters of all keys and values as last measured by calculateStorageSize,
     * and is compared with dataLimit before each set. It is private to this instance, so writes
     * made elsewhere only show up at the next rescan.
     */
    private var currentSize = 0

    init {
        // Migration must run before the size scan so that entries carried over from the old file
        // count toward the limit.
        initPreferences()
        currentSize = calculateStorageSize()
    }

    // Carries the preferences stored under the local name over to the MD5-based name
    private fun initPreferences() {
        val prefName = AppletScopeManager.getLocalPreferenceName(host.appId, host.finAppConfig.userId.nullToEmpty())
        PreferenceUtils.migrateSharedPreferences(activity, prefName, getPreferenceName())
    }

    /**
     * The name is recomputed on each call rather than cached, so every operation opens the file
     * named for the host's current app id and user id.
     */
    private fun getPreferenceName(): String {
        return AppletScopeManager.getLocalMD5PreferenceName(host.appId, host.finAppConfig.userId.nullToEmpty())
    }

    /**
     * Stores one String value under key and calls back with null on success; every failure is
     * reported before anything is written.
     */
    fun setStorage(event: String, params: JSONObject, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }
        // The total is checked before this entry is counted, so the limit only refuses writes once
        // it has been reached: with currentSize at 10485759, a 2000-character entry is still
        // stored.
        if (currentSize >= dataLimit) {
            callback.onFail(JSONObject()
                    .put("errMsg", "$event:fail ${activity.getString(R.string.fin_applet_all_data_max_ten_mb)}"))
            return
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            fail(callback, "key is empty")
            return
        }

        val data = params.optString("data")
        // Empty data is refused, so this path never stores an empty string under a key.
        if (data.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        // Size is counted in characters, not bytes: key a with data xyz counts 4, and anything
        // over 1048576 is refused.
        val dataSize = key.length + data.length
        FLog.d(TAG, "setStorage dataSize : $dataSize")
        if (dataSize > dataSingleKeyLimit) {
            callback.onFail(JSONObject()
                    .put("errMsg", "$event:fail ${activity.getString(R.string.fin_applet_single_key_max_one_mb)}"))
            return
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // which is why the rescan on the next line already sees the new value.
        activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE).edit().putString(key, data).apply()
        currentSize = calculateStorageSize()
        FLog.d(TAG, "setStorage mCurSize : $currentSize")
        callback.onSuccess(null)
    }

    /**
     * Same checks in the same order as setStorage, but the reply is returned as a JSON string, and
     * each failure carries its reason through getFailureRes.
     */
    fun setStorageSync(event: String, params: JSONObject): String {
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is ${getPreferenceName()}")
        }

        if (currentSize >= dataLimit) {
            return syncApi.getFailureRes(event, activity.getString(R.string.fin_applet_all_data_max_ten_mb))
        }
        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is empty")
        }
        val data = params.optString("data")
        if (data.isNullOrEmpty()) {
            return syncApi.getFailureRes(event, "data is $data")
        }
        if (key.length + data.length > dataSingleKeyLimit) {
            return syncApi.getFailureRes(event, activity.getString(R.string.fin_applet_single_key_max_one_mb))
        }
        activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE).edit().putString(key, data).apply()
        currentSize = calculateStorageSize()
        FLog.d(TAG, "setStorageSync mCurSize : $currentSize")
        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorage(event: String, params: JSONObject, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            fail(callback, "key is empty")
            return
        }

        try {
            val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // Checking contains first lets a missing key fail with data not found, instead of
            // succeeding with the empty default passed to getString.
            if (prefs.contains(key)) {
                val data = prefs.getString(key, "")
                callback.onSuccess(JSONObject()
                        .put("data", data)
                        .put("dataType", "String"))
            } else {
                callback.onFail(JSONObject().put("errMsg", "$event:fail data not found"))
            }
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Mirrors getStorage but returns the reply string; a missing key produces a failure rather
     * than an empty data field.
     */
    fun getStorageSync(event: String, params: JSONObject): String {
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is ${getPreferenceName()}")
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is empty")
        }

        try {
            val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            if (prefs.contains(key)) {
                val data = prefs.getString(key, "")
                return syncApi.getSuccessRes(event).put("data", data).put("dataType", "String").toString()
            } else {
                return syncApi.getFailureRes(event, "data not found")
            }
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    fun batchGetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            callback.onFail(apiFail("PreferenceName is ${getPreferenceName()}"))
            return
        }
        try {
            val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // The callback form reads the requested keys from keyList, while batchGetStorageSync
            // reads them from data; a missing array fails with empty keys.
            val keyList = params.optJSONArray("keyList")
            if (keyList == null) {
                callback.onFail(apiFail(event, "empty keys"))
                return
            }
            val dataList = JSONArray()
            // Results keep the order of the requested keys: for keys a and b where only b exists,
            // dataList is null followed by b's value. A blank key anywhere aborts the whole call
            // and returns no partial list.
            for (i in 0 until keyList.length()) {
                val key = keyList.optString(i)
                if (key.isBlank()) {
                    callback.onFail(apiFail(event, "key is empty"))
                    return
                }

                if (prefs.contains(key)) {
                    dataList.put(prefs.getString(key, ""))
                } else {
                    dataList.put(null)
                }
            }
            callback.onSuccess(apiOk(event)
                    .put("dataList", dataList))
        } catch (t: Throwable) {
            t.printStackTrace()
            callback.onFail(apiFail(event, t.localizedMessage ?: ""))
        }
    }

    fun batchGetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is ${getPreferenceName()}")
        }
        try {
            val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // A missing data array ends the call through the elvis return with empty keys.
            val data = params.optJSONArray("data") ?: return syncApi.getFailureRes(event, "empty keys")
            val keyList = JSONArray()
            for (i in 0 until data.length()) {
                val key = data.optString(i)
                if (key.isBlank()) return syncApi.getFailureRes(event, "key is empty")
                if (prefs.contains(key)) {
                    keyList.put(prefs.getString(key, ""))
                } else {
                    keyList.put(null)
                }
            }
            return syncApi.getSuccessRes(event)
                    .put("data", keyList)
                    .toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            return syncApi.getFailureRes(event, t.localizedMessage)
        }
    }

    fun batchSetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchSetStorage event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            callback.onFail(apiFail(event, "PreferenceName is ${getPreferenceName()}"))
            return
        }
        if (currentSize >= dataLimit) {
            val errorMessage = activity.getString(R.string.fin_applet_all_data_max_ten_mb)
            callback.onFail(apiFail(event, errorMessage))
            return
        }
        val data = params.optJSONArray("data")
        if (data == null || data.length() == 0) {
            callback.onFail(apiFail(event, "data is null or empty"))
            return
        }
        // Every key is validated before anything is written, so a blank key fails the batch with
        // nothing stored. Entries that are not JSON objects are skipped here and in the write
        // loop.
        for (i in 0 until data.length()) {
            val entry = data.optJSONObject(i) ?: continue
            val key = entry.optString("key")
            if (key.isNullOrBlank()) {
                callback.onFail(apiFail(event, "internal error set DB data fail"))
                return
            }
        }
        val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        // Values and sizes are checked per entry inside the write loop, so a batch whose third
        // entry has empty data fails after the first two entries have already been saved.
        for (i in 0 until data.length()) {
            val entry = data.optJSONObject(i) ?: continue
            val key = entry.optString("key")
            if (key.isNullOrBlank()) {
                callback.onFail(apiFail(event, "internal error set DB data fail"))
                return
            }
            val value = entry.optString("data")
            if (value.isNullOrEmpty()) {
                callback.onFail(apiFail(event, "value is null"))
                return
            }
            if (key.length + value.length > dataSingleKeyLimit) {
                val errorMessage = activity.getString(R.string.fin_applet_single_key_max_one_mb)
                callback.onFail(apiFail(event, errorMessage))
                return
            }
            // Each entry gets its own apply and rescan, so the total grows during the batch, but
            // it is only compared with dataLimit before the loop starts.
            prefs.edit().putString(key, value).apply()
            currentSize = calculateStorageSize()
        }
        callback.onSuccess(null)
    }

    fun batchSetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchSetStorageSync event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is ${getPreferenceName()}")
        }
        if (currentSize >= dataLimit) {
            return syncApi.getFailureRes(event, activity.getString(R.string.fin_applet_all_data_max_ten_mb))
        }
        val data = params.optJSONArray("data")
        if (data == null || data.length() == 0) return syncApi.getFailureRes(event, "data is null or empty")
        for (i in 0 until data.length()) {
            val entry = data.optJSONObject(i) ?: continue
            val key = entry.optString("key")
            if (key.isNullOrBlank()) return syncApi.getFailureRes(event, "internal error set DB data fail")
        }
        val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        // Same per-entry rules as batchSetStorage: entries before the first bad value or oversized
        // entry stay written when the failure string is returned.
        for (i in 0 until data.length()) {
            val entry = data.optJSONObject(i) ?: continue
            val key = entry.optString("key")
            if (key.isNullOrBlank()) return syncApi.getFailureRes(event, "internal error set DB data fail")
            val value = entry.optString("data")
            if (value.isNullOrEmpty()) return syncApi.getFailureRes(event, "value is null")
            if (key.length + value.length > dataSingleKeyLimit) {
                return syncApi.getFailureRes(event, activity.getString(R.string.fin_applet_single_key_max_one_mb))
            }
            prefs.edit().putString(key, value).apply()
            currentSize = calculateStorageSize()
        }
        return syncApi.getSuccessRes(event).toString()
    }

    fun removeStorage(params: JSONObject, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            fail(callback, "key is empty")
            return
        }

        try {
            val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // The old value is read before removing it so the reply can return it; removing a key
            // that was never stored still succeeds, with an empty string as data.
            val data = prefs.getString(key, "")
            prefs.edit().remove(key).apply()
            currentSize = calculateStorageSize()
            callback.onSuccess(JSONObject().put("data", data))
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            // The size is rescanned in the failure branch too, since the remove may already have
            // been applied before the exception.
            currentSize = calculateStorageSize()
            callback.onFail()
        }
    }

    fun removeStorageSync(event: String, params: JSONObject): String {
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is ${getPreferenceName()}")
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is empty")
        }

        try {
            val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val data = prefs.getString(key, "")
            prefs.edit().remove(key).apply()
            currentSize = calculateStorageSize()
            FLog.d(TAG, "removeStorageSync mCurSize : $currentSize")
            return syncApi.getSuccessRes(event).put("data", data).toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            currentSize = calculateStorageSize()
            FLog.d(TAG, "removeStorageSync mCurSize : $currentSize")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    fun clearStorage(callback: ICallback) {
        // currentSize is set to 0 directly instead of rescanning, because clear() empties the
        // in-memory preferences immediately.
        activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE).edit().clear().apply()
        cacheFile?.delete()
        currentSize = 0
        callback.onSuccess(null)
    }

    fun clearStorageSync(event: String): String {
        activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE).edit().clear().apply()
        cacheFile?.delete()
        currentSize = 0
        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorageInfo(callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }
        try {
            val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val keysSet = prefs?.all?.keys
            // Key order follows the preference map's iteration and is not sorted.
            val keys = JSONArray(keysSet)
            val jsonObject = JSONObject()
            // The size is rescanned before reporting so the figures match the file now. Sizes are
            // whole kilobytes by integer division, so 3000 characters reports as 2 and the limit
            // as 10240.
            currentSize = calculateStorageSize()
            jsonObject.put("keys", keys)
                    .put("currentSize", currentSize / 1024)
                    .put("limitSize", dataLimit / 1024)
            callback.onSuccess(jsonObject)
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            callback.onFail()
        }
    }

    fun getStorageInfoSync(event: String): String {
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is ${getPreferenceName()}")
        }
        try {
            val prefs = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val keysSet = prefs?.all?.keys
            val keys = JSONArray(keysSet)
            // The same rescan and kilobyte rounding as getStorageInfo, returned as a string.
            currentSize = calculateStorageSize()
            return syncApi.getSuccessRes(event)
                    .put("keys", keys)
                    .put("currentSize", currentSize / 1024)
                    .put("limitSize", dataLimit / 1024)
                    .toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    private fun calculateStorageSize(): Int {
        var size = 0
        // Each entry counts as its key length plus the length of its value's text form, so an Int
        // 42 under key n counts 3. The result is in characters, which is what both limits are
        // compared against.
        activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE).all?.forEach { (k, v) ->
            size += (k.length.plus(v.toString().length))
        }
        return size
    }

    companion object {
        private const val TAG = "StorageModuleHandler"
        /**
         * The total limit is 10485760 characters, which the info methods report as 10240.
         */
        private const val dataLimit = 10 * 1024 * 1024
        /**
         * The per-entry limit is 1048576 characters, counting key and data together.
         */
        private const val dataSingleKeyLimit = 1024 * 1024
    }
}
