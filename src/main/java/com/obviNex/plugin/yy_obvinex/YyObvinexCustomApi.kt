/*
 * Bridges three applet API events to host code. startAuth parks the applet callback in
 * CallbackRegistry under a fresh id and passes that id plus the converted params to the forwarder
 * on the main thread. jumpToCashier and jscreditPay start YyObvinexCashierActivity for a result
 * with request code 1014, and onActivityResult later turns that activity's extras into onSuccess
 * or onFail on the callback it receives. JSON arguments become plain maps and lists on the way in,
 * and go back to JSON for the activity extras.
 */
package com.obviNex.plugin.yy_obvinex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.vallelio.CallbackRegistry
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONArray
import org.json.JSONObject

class YyObvinexCustomApi(
    context: Context,
    private val forwarder: (String, Map<String, Any?>) -> Unit
) : BaseApi(context) {

    companion object {
        private val apiNames = arrayOf("startAuth", "jumpToCashier", "jscreditPay")
        fun getApiNames(): Array<String> = apiNames
    }

    override fun apis(): Array<String> = apiNames

    override fun invoke(event: String, param: JSONObject?, callback: ICallback) {
        val params = jsonToMap(param)
        Log.d("YyObvinexCustomApi", "invoke event=$event")

        when (event) {
            "startAuth" -> {
                // The forwarder gets the id, not the callback. The callback stays registered, and
                // this method removes it only when forwarding throws.
                val callbackId = CallbackRegistry.nextId()
                CallbackRegistry.register(callbackId, callback)
                // Posting to the main looper means invoke returns before the forwarder runs, and
                // the forwarder runs on the UI thread.
                Handler(Looper.getMainLooper()).post {
                    try {
                        forwarder(callbackId, params)
                    } catch (t: Throwable) {
                        Log.e("YyObvinexCustomApi", "forward startAuth failed", t)
                        // unregister yields the callback or null if it is already gone, so the
                        // safe call reports this failure at most once.
                        CallbackRegistry.unregister(callbackId)?.onFail(
                            JSONObject().put("errMsg", "startAuth:fail ${t.message ?: "bridge error"}")
                        )
                    }
                }
            }

            "jumpToCashier", "jscreditPay" -> {
                openCashier(event, params, callback)
            }

            else -> callback.onFail(JSONObject().put("errMsg", "$event:fail unknown api"))
        }
    }

    private fun jsonToMap(json: JSONObject?): Map<String, Any?> {
        if (json == null) return emptyMap()
        val out = mutableMapOf<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            out[k] = convertValue(json.opt(k))
        }
        return out
    }

    /**
     * Recursively turns JSONObject into Map and JSONArray into List; null and JSONObject.NULL both
     * become null, and other values pass through. Example: {"a":[1,null]} becomes mapOf("a" to
     * listOf(1, null)).
     */
    private fun convertValue(v: Any?): Any? {
        return when (v) {
            null, JSONObject.NULL -> null
            is JSONObject -> jsonToMap(v)
            is org.json.JSONArray -> (0 until v.length()).map { idx -> convertValue(v.opt(idx)) }
            else -> v
        }
    }

    /**
     * Inverse of convertValue: null becomes JSONObject.NULL so the key survives in the JSON
     * string, and nested maps and lists recurse.
     */
    private fun mapToJson(map: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            when (value) {
                null -> json.put(key, JSONObject.NULL)
                is Map<*, *> -> json.put(key, mapToJson(value as Map<String, Any?>))
                is List<*> -> json.put(key, listToJson(value))
                else -> json.put(key, value)
            }
        }
        return json
    }

    private fun listToJson(list: List<*>): JSONArray {
        val arr = JSONArray()
        for (item in list) {
            when (item) {
                null -> arr.put(JSONObject.NULL)
                is Map<*, *> -> arr.put(mapToJson(item as Map<String, Any?>))
                is List<*> -> arr.put(listToJson(item))
                else -> arr.put(item)
            }
        }
        return arr
    }

    /**
     * Copies params into a new LinkedHashMap so the map from invoke is left untouched, then ships
     * it with _apiName as a JSON string extra. Anything thrown while building or starting the
     * intent reaches the callback as "<api>:fail <message>".
     */
    private fun openCashier(api: String, params: Map<String, Any?>, callback: ICallback) {
        try {
            val paramsWithApi = LinkedHashMap(params).apply {
                put("_apiName", api)
            }
            val intent = Intent(context, YyObvinexCashierActivity::class.java).apply {
                putExtra("params_json", mapToJson(paramsWithApi).toString())
                putExtra("api_name", api)
            }

            // 1014 is the request code of the cashier screen, matched in onActivityResult
            callback.startActivityForResult(intent, 1014)
            Log.d("YyObvinexCustomApi", "$api startActivityForResult REQUEST_CASHIER")
        } catch (t: Throwable) {
            Log.e("YyObvinexCustomApi", "openOverlayInAppletStack failed api=$api", t)
            callback.onFail(
                JSONObject().put("errMsg", "$api:fail ${t.message ?: "open-fail"}")
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode != 1014) {
            super.onActivityResult(requestCode, resultCode, data, callback)
            return
        }

        // A missing or blank api_name falls back to jumpToCashier, so error messages still carry
        // an api prefix.
        val api = data?.getStringExtra("api_name")?.ifBlank { "jumpToCashier" } ?: "jumpToCashier"

        if (resultCode == Activity.RESULT_OK) {
            val resultJson = data?.getStringExtra("result_json") ?: ""
            try {
                // A missing or empty result_json still counts as success with an empty object;
                // only unparseable JSON becomes a bad-result failure.
                val out = if (resultJson.isNotEmpty()) JSONObject(resultJson) else JSONObject()
                callback.onSuccess(out)
            } catch (t: Throwable) {
                Log.e("YyObvinexCustomApi", "parse overlay result failed", t)
                callback.onFail(JSONObject().put("errMsg", "$api:fail bad-result"))
            }
            return
        }

        val errMsg = data?.getStringExtra("err_msg") ?: "$api:fail cancelled"
        val reason = data?.getStringExtra("reason") ?: "cancelled"
        val fail = JSONObject()
            .put("errMsg", errMsg)
            .put("reason", reason)
        // Fields from result_json are merged into the failure without overwriting errMsg or
        // reason. Example: {"reason":"x","code":7} with no reason extra yields reason "cancelled"
        // plus code 7. A parse error is only logged, and the failure is still sent.
        val fail_json = data?.getStringExtra("result_json") ?: ""

        if (fail_json.isNotEmpty()) {
            try {
                val failMsg = JSONObject(fail_json)
                val keys = failMsg.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    if (!fail.has(k)) {
                        fail.put(k, failMsg.opt(k))
                    }
                }
            } catch (t: Throwable) {
                Log.e("YyObvinexCustomApi", "parse overlay fail data failed", t)
            }
        }
        callback.onFail(fail)
    }
}
