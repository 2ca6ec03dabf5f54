/*
 * Builds a comma-joined string from a path plus request details and hashes it with the SDK core
 * manager's messageDigestBySM. The public methods differ only in what they append after the path.
 * The JSON part adds only the top-level key names, in the order json.keys() yields them, and never
 * their values.
 */
package com.syvonix.lib.applet.security.digest

import com.syvonix.obvinex.sdkcore.manager.ObviNexSDKCoreManager
import com.syvonix.lib.applet.utils.SdkUtils
import org.json.JSONObject

/**
 * @Description 使用国密计算哈希值
 */

object DigestSigner {
    fun signWithKeysAndValues(
        path: String,
        data: String?,
        keys: IntArray?
    ): String {
        // format: path,jsonKey1,jsonKey2,...,value1,value2,...
        val stringBuilder = StringBuilder()
        stringBuilder.append(path)
        data?.let {
            // A non-null data string that isn't a JSON object makes this constructor throw
            // JSONException.
            val json = JSONObject(it)
            val iterator = json.keys()
            while (iterator.hasNext()) {
                stringBuilder.append(",")
                stringBuilder.append(iterator.next())
            }
        }
        keys?.let {
            for (key in it) {
                stringBuilder.append(",")
                // Each Int is narrowed to Short, so values outside its range wrap; for example,
                // 70000 becomes 4464.
                stringBuilder.append(key.toShort())
            }
        }
        return digest(stringBuilder.toString())
    }

    fun signWithKeys(
        path: String,
        data: String?,
        key: String?
    ): String {
        // format: path,jsonKey1,jsonKey2,...,key
        val raw = StringBuilder()
        raw.append(path)
        data?.let {
            val json = JSONObject(it)
            val iterator = json.keys()
            while (iterator.hasNext()) {
                raw.append(",")
                raw.append(iterator.next())
            }
        }
        key?.let {
            raw.append(",")
            raw.append(it)
        }
        return digest(raw.toString())
    }

    fun signWithHash(path: String, hash: Any?): String {
        // format: path,hash
        val raw = StringBuilder()
        raw.append(path)
        hash?.let {
            raw.append(",")
            // Only hashCode is appended, so objects with equal hash codes give the same digest.
            raw.append(it.hashCode())
        }
        return digest(raw.toString())
    }

    fun signWithIntValue(path: String, data: String?, key: Int): String {
        return signWithKeysAndValues(path, data, intArrayOf(key))
    }

    private fun digest(input: String): String {
        return service.messageDigestBySM(input)
    }

    /**
     * Fetched on the first digest call and reused afterwards.
     */
    private val service: ObviNexSDKCoreManager by lazy {
        SdkUtils.getSdkCoreManager()
    }
}
