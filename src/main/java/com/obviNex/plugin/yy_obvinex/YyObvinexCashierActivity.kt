/*
 * Hosts a transparent Flutter screen that runs obvinexCashierMain on an engine from the shared
 * group and returns the outcome to the caller as an activity result. onCreate reads params_json
 * and the api name from the launching intent. Over the yy_obvinex_cashier channel, Dart fetches
 * those params as a map with getArgs and reports the outcome with finish. finishWithResult sets
 * the result once, guarded by the finished flag, whether the outcome comes from Dart, from
 * finish() or from onDestroy. The helpers convert between org.json trees and plain maps and lists.
 */
package com.obviNex.plugin.yy_obvinex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import app.vallelio.EngineGroupHolder

import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

class YyObvinexCashierActivity : FlutterActivity() {
    /**
     * Set by the first finishWithResult call; any later call returns at once.
     */
    private var finished = false
    private var paramsJson: String = "{}"
    /**
     * onCreate replaces this with the api_name extra or with the params' _apiName.
     */
    private var apiName: String = "jumpToCashier"

    override fun configureFlutterEngine(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "yy_obvinex_cashier")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getArgs" -> {
                        // Malformed params_json makes the JSONObject constructor throw, and Dart
                        // then gets an empty map instead of an error.
                        try {
                            result.success(toMap(JSONObject(paramsJson)))
                        } catch (e: Exception) {
                            Log.e("YyObvinexCashier", "getArgs failed", e)
                            result.success(emptyMap<String, Any?>())
                        }
                    }
                    "finish" -> {
                        // A missing ok argument counts as failure.
                        val ok = call.argument<Boolean>("ok") ?: false
                        val errMsg = call.argument<String>("errMsg")
                        val reason = call.argument<String>("reason")
                        val data = call.argument<Map<String, Any?>>("data")
                        finishWithResult(ok, data, errMsg, reason)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Converts one JSON level to a map. JSONObject.NULL becomes null, nested objects recurse, and
     * arrays become lists.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            var value = json.opt(key)
            // opt returns JSONObject.NULL for explicit JSON nulls, and that sentinel becomes
            // Kotlin null here.
            if (value == JSONObject.NULL) {
                value = null
            }
            if (value is JSONObject) {
                value = toMap(value)
            }
            if (value is JSONArray) {
                value = toList(value)
            }
            result[key] = value
        }
        return result
    }

    /**
     * Does the same by index, so {"a":[1,{"b":null}]} becomes a mapped to [1, {b=null}].
     */
    private fun toList(json: JSONArray): List<Any?> = (0 until json.length()).map { i ->
        when (val item = json.opt(i)) {
            JSONObject.NULL -> null
            is JSONObject -> toMap(item)
            is JSONArray -> toList(item)
            else -> item
        }
    }

    private fun finishWithResult(
        ok: Boolean,
        data: Map<String, Any?>?,
        errMsg: String?,
        reason: String?,
    ) {
        // finish() and onDestroy also call this, so only the first outcome is reported.
        if (finished) return
        finished = true
        // On success only result_json is added, and null data is sent as {}. On failure, err_msg
        // and reason default to the cancel values, and non-empty data is still attached.
        val intent = Intent().apply {
            putExtra("api_name", apiName)
            if (ok) {
                putExtra("result_json", toJson(data ?: emptyMap<String, Any?>()).toString())
            } else {
                putExtra("err_msg", errMsg ?: "$apiName:fail cancelled")
                putExtra("reason", reason ?: "cancelled")
                if (data != null && data.isNotEmpty()) {
                    putExtra("result_json", toJson(data).toString())
                }
            }
        }
        setResult(if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
        // finished is already true, so this call goes straight to super.finish().
        finish()
    }

    private fun resolveApiName(json: String): String {
        return try {
            val root = JSONObject(json)
            // A blank or missing _apiName, or unparsable JSON, yields jumpToCashier.
            root.optString("_apiName").ifBlank { "jumpToCashier" }
        } catch (_: Exception) {
            "jumpToCashier"
        }
    }

    private fun toJson(data: Map<*, *>): JSONObject {
        val obj = JSONObject()
        for ((key, value) in data.entries) {
            // Keys must be Strings; any other key type throws ClassCastException.
            val name = key as String
            when (value) {
                null -> obj.put(name, JSONObject.NULL)
                is Map<*, *> -> obj.put(name, toJson(value))
                is List<*> -> obj.put(name, JSONArray(value))
                else -> obj.put(name, value)
            }
        }
        return obj
    }

    override fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode {
        return FlutterActivityLaunchConfigs.BackgroundMode.transparent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the fields are set before the engine is configured and
        // Dart can call getArgs.
        paramsJson = intent.getStringExtra("params_json") ?: "{}"
        // An explicit api_name extra wins. For example, with no extra and params
        // {"_apiName":"pay"}, apiName becomes pay.
        apiName = intent.getStringExtra("api_name").orEmpty().ifBlank {
            resolveApiName(paramsJson)
        }
        intent.putExtra("background_mode", "transparent")
        super.onCreate(savedInstanceState)
        window.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }

    override fun onStart() {
        super.onStart()
        window.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        val loader = FlutterInjector.instance().flutterLoader()
        // Initializes the loader and waits for it only when it is not ready, before the bundle
        // path is read.
        if (!loader.initialized()) {
            loader.startInitialization(context.applicationContext)
            loader.ensureInitializationComplete(context.applicationContext, null)
        }
        val entrypoint = DartExecutor.DartEntrypoint(
            loader.findAppBundlePath(),
            "package:obsavel_app_flutter/main.dart",
            "obvinexCashierMain",
        )
        // The engine comes from the shared group and runs obvinexCashierMain, not main.
        return EngineGroupHolder.engineGroup.createAndRunEngine(
            FlutterEngineGroup.Options(context).setDartEntrypoint(entrypoint)
        )
    }

    // The result goes out when finish() runs, so leaving without Dart's outcome reports the cancel.
    override fun finish() {
        // When no outcome is set, finishWithResult records a cancel and calls finish() again, and
        // that call reaches super.finish().
        if (!finished) finishWithResult(false, null, "$apiName:fail cancelled", "cancelled") else super.finish()
    }

    override fun onDestroy() {
        // Reports a cancel if neither Dart nor finish() has set an outcome.
        if (!finished) {
            finishWithResult(false, null, "$apiName:fail cancelled", "cancelled")
        }
        super.onDestroy()
    }

    /**
     * The engine was created from the group for this activity alone, so it is destroyed with the
     * activity.
     */
    override fun shouldDestroyEngineWithHost(): Boolean {
        return true
    }
}
