/*
 * Null-tolerant helpers over org.json and Gson values: emptiness tests, JSONArray conversion and
 * clamping, key checks, and parsers from a JSON string. The string parsers never pass on a parse
 * failure; they log through FLog and fall back to a default, a {0} array or null.
 */
package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A primitive is judged by its toString text, and any JsonElement subclass not listed counts as
 * empty.
 */
internal fun com.google.gson.JsonElement?.isEmptyJsonValue(): Boolean {
    return when (this) {
        null, is com.google.gson.JsonNull -> true
        is com.google.gson.JsonArray -> size() == 0
        is com.google.gson.JsonObject -> this.entrySet().size == 0
        is com.google.gson.JsonPrimitive -> this.toString().isBlank()
        else -> true
    }
}

@JvmName("isNullOrEmptyJsonObject")
fun JSONObject?.isNullOrEmpty(): Boolean {
    return this == null || this.isEmpty()
}

@JvmName("isEmptyJsonObject")
fun JSONObject.isEmpty(): Boolean {
    return this.length() < 1
}

@JvmName("JsonObjectToList")
@SuppressWarnings("PMD.LooseCoupling")
inline fun <reified T> JSONArray?.toList(): List<T>? {
    // A null array gives null and an empty array an empty list; with T reified each cast is
    // checked, so a mismatched element throws ClassCastException.
    if (this == null) {
        return null
    }
    val list: ArrayList<T> = arrayListOf()
    if (this.length() >= 1) {
        for (i in 0 until this.length()) {
            val element = get(i)
            if (element != null) {
                list.add(element as T)
            }
        }
    }
    return list
}

/**
 * Clamps to 0..255: 300 becomes 255, -4 becomes 0.
 */
fun JSONArray.getClampedInt(i: Int): Int = Math.min(Math.max(0, getInt(i)), 255)

/**
 * No keys gives false, not the vacuous true of all.
 */
fun JSONObject.hasKeys(vararg keys: String) =
    if (keys.isEmpty()) {
        false
    } else {
        keys.all { this.has(it) && this.opt(it) != null }
    }

@JvmName("getStringValueFromJson")
internal fun String?.getStringValue(key: String?, defaultValue: String?): String? {
    if (this.isNullOrBlank()) return defaultValue
    return try {
        JSONObject(this).let {
            if (it.has(key)) {
                it.optString(key)
            } else defaultValue
        }
    } catch (e: JSONException) {
        FLog.e("Json", "getStringValue exception, ${e.message}")
        defaultValue
    }
}

@JvmName("getIntValueFromJson")
internal fun String?.getIntValue(key: String?, defaultValue: Int): Int {
    if (this.isNullOrBlank()) return defaultValue
    return try {
        JSONObject(this).let {
            if (it.has(key)) {
                // optInt yields 0 for a value that is not numeric, so such a present key returns
                // 0, not defaultValue.
                it.optInt(key)
            } else defaultValue
        }
    } catch (e: JSONException) {
        FLog.e("Json", "getIntValue exception, ${e.message}")
        defaultValue
    }

}

// 解析json为int数组, 若转为JSONArray出现异常或数组为空，则返回int[]｛0｝
@JvmName("parseStringToIntArray")
internal fun String?.parseToIntArray(): IntArray {
    // A JSONException, such as from the non-integer element in "[1,\"a\"]", discards partial
    // results; "[1,2]" gives [1,2].
    if (this == null) return intArrayOf(0)
    try {
        val jsonArray = JSONArray(this)
        val size = jsonArray.length()
        if (size > 0) {
            val array = IntArray(size)
            for (i in 0 until size) {
                array[i] = jsonArray.getInt(i)
            }
            return array
        }
    } catch (e: JSONException) {
        FLog.e("Json", "parseToIntArray $this exception", e)
    }
    return intArrayOf(0)
}

// 转JSONObject, 异常返回null
@JvmName("toJsonObject")
internal fun String?.toJsonObject(): JSONObject? {
    return if (this.isNullOrBlank()) null
    else {
        try {
            JSONObject(this)
        } catch (e: Exception) {
            FLog.e("Json", "toJSONObject exception, ${e.message}")
            null
        }
    }
}
