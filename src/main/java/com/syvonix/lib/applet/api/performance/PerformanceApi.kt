/*
 * Gives applets access to the host's performance manager: adding entries, querying them, switching
 * the observer and sizing its buffer, plus a manual webview preload. Four of these come through
 * the callback form of invoke. getPerformanceEntries is served only by the synchronous form, which
 * returns a JSON string directly. Each call that changes state reports success with a null payload
 * right after it delegates. An event that the chosen invoke does not match gets no callback, or a
 * null string.
 */
package com.syvonix.lib.applet.api.performance

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.toList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * 添加性能数据
 * @desc 该接口用于主动向小程序中添加performance数据
 * @param performances 性能数据列表，{@link Performance}
 */
private const val API_ADD_PERFORMANCE = "addPerformance"

/**
 * 获取性能数据
 * @desc 该接口用于从小程序中获性能数据
 * @param name 性能数据名
 * @param entryType 性能数据类型
 *
 * @return 性能数据列表，{@link Performance}
 */
private const val API_GET_PERFORMANCE_ENTRIES = "getPerformanceEntries"

/**
 * 设置性能观察
 * @desc 该接口用于设置性能数据观察
 * @param enable 是否开启性能观察，默认关闭
 * @param entryTypes 性能观察的数据类型集合
 */
private const val API_ENABLE_PERFORMANCE_OBSERVER = "enablePerformanceObserver"
private const val API_SET_PERFORMANCE_BUFFER_SIZE = "setPerformanceBufferSize"
/**
 * Starts a webview preload for this applet, tagged with the origin "manual".
 */
private const val API_PRELOAD_WEBVIEW = "preloadWebview"

class PerformanceApi(private val host: Host) : SyncApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(API_ADD_PERFORMANCE, API_GET_PERFORMANCE_ENTRIES, API_ENABLE_PERFORMANCE_OBSERVER,
                API_SET_PERFORMANCE_BUFFER_SIZE, API_PRELOAD_WEBVIEW)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        when (event) {
            API_ADD_PERFORMANCE -> addPerformance(param, callback)
            API_ENABLE_PERFORMANCE_OBSERVER -> enablePerformanceObserver(param, callback)
            API_SET_PERFORMANCE_BUFFER_SIZE -> setPerformanceBufferSize(param, callback)
            API_PRELOAD_WEBVIEW -> preloadWebview(callback)
        }
    }

    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            API_GET_PERFORMANCE_ENTRIES -> {
                getPerformanceEntries(param)
            }
            else -> {
                null
            }
        }
    }

    private fun getPerformanceEntries(param: JSONObject): String {
        val name = param.optString("name")
        val entryType = param.optString("entryType")
        // Inner entries are always dropped. An empty name or entryType means that field is not
        // filtered, so with both empty every non-inner entry is returned. For example, name ""
        // with entryType "mark" keeps the non-inner entries whose entryType is "mark".
        val performance = host.finContext.performanceManager.getPerformanceList().filter {
            if (it.isInnerEntry) {
                return@filter false
            } else if (name.isNotEmpty() && it.name != name) {
                return@filter false
            } else if (entryType.isNotEmpty() && it.entryType != entryType) {
                return@filter false
            } else {
                return@filter true
            }
        }
        // The list is wrapped as {"data":[...]} by string building; if Gson throws, the caller
        // still gets an empty data array instead of an error.
        return try {
            val json = getGSon().toJson(performance)
            "{\"data\":$json}"
        } catch (e: Exception) {
            e.printStackTrace()
            "{\"data\":[]}"
        }
    }

    private fun enablePerformanceObserver(param: JSONObject, callback: ICallback?) {
        val enable = param.optBoolean("enable")
        // A missing entryTypes array gives an empty list, and a missing enable reads as false.
        val entryTypeList = param.optJSONArray("entryTypes")?.toList<String>() ?: listOf()
        host.finContext.performanceManager.enablePerformanceObserver(enable, entryTypeList)
        callback?.onSuccess(null)
    }

    private fun setPerformanceBufferSize(param: JSONObject, callback: ICallback?) {
        // A missing or non-numeric size falls back to 30.
        val size = param.optInt("size", 30)
        host.finContext.performanceManager.setPerformanceBufferSize(size)
        callback?.onSuccess(null)
    }

    private fun addPerformance(param: JSONObject, callback: ICallback?) {
        val performances = param.optJSONArray("performances")
        // A missing or non-array "performances" fails without a message.
        if (performances == null) {
            callback?.onFail()
            return
        }

        try {
            // The TypeToken carries the generic List<Performance> type so that Gson builds
            // Performance objects. If parsing throws, nothing is added. If addPerformance throws
            // partway, the earlier entries stay added and the caller gets the exception's message.
            val list = getGSon().fromJson<List<Performance>>(performances.toString(), object : TypeToken<List<Performance>>() {}.type)
            list.forEach {
                host.finContext.performanceManager.addPerformance(it)
            }
            callback?.onSuccess(null)
        } catch (e: Exception) {
            FLog.e("PerformanceModule", null, e)
            callback?.fail(e.localizedMessage.orEmpty())
        }
    }

    private fun preloadWebview(callback: ICallback?) {
        host.finContext.webViewManager.preload(finAppInfo = host.finAppInfo, from = "manual")
        callback?.onSuccess(null)
    }
}
