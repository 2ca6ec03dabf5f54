/*
 * Serves two bridge APIs: "innerAudio", which routes on its "method" field to create, destroy,
 * play, pause, stop or seek an audio context, and "setInnerAudioOption", which stores speaker and
 * mixing flags. Each innerAudio handler checks that innerAudioContextId is not blank, and those
 * that carry values also check that "data" is a non-empty object. On a failed check the callback
 * gets an errMsg. Otherwise the values are normalized and handed to a lazily built
 * InnerAudioContextManager, and success is reported whether or not the id matched a context.
 */
package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class InnerAudioModule(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "InnerAudioContextModule"
    }

    /**
     * The Lazy object is kept apart from the delegate so onDestroy can ask isInitialized() without
     * building the manager just to release it.
     */
    private val innerAudioContextManagerLazy = lazy { InnerAudioContextManager(this,host) }

    private val innerAudioContextManager: InnerAudioContextManager by innerAudioContextManagerLazy

    /**
     * Written only by setOption, and true until it runs.
     */
    var speakerOn = true
        private set
    var mixWithOther = true
        private set

    override fun apis(): Array<String> = arrayOf("innerAudio", "setInnerAudioOption")

    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke $api, $param")
        // An api name outside these two branches gets no callback at all.
        when (api) {
            "innerAudio" -> dispatch(param, callback)
            "setInnerAudioOption" -> setOption(param, callback)
        }
    }

    private fun setOption(param: JSONObject, callback: ICallback) {
        // Missing keys reset a flag to true rather than keeping its earlier value.
        speakerOn = param.optBoolean("speakerOn", true)
        mixWithOther = param.optBoolean("mixWithOther", true)
        // Turning the speaker off forces mixing off, so {speakerOn:false, mixWithOther:true} is
        // stored as false, false.
        if (speakerOn.not()) {
            mixWithOther = false
        }
        callback.onSuccess(null)
    }

    private fun dispatch(param: JSONObject, callback: ICallback) {
        // An empty parameter object fails at once, and a missing or unknown method also fails,
        // without an errMsg.
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val method = param.optString("method")
        when (method) {
            "create" -> {
                create(param, callback)
            }
            "destroy" -> {
                destroy(param, callback)
            }
            "play" -> {
                play(param, callback)
            }
            "pause" -> {
                pause(param, callback)
            }
            "stop" -> {
                stop(param, callback)
            }
            "seek" -> {
                seek(param, callback)
            }
            else -> callback.onFail()
        }
    }

    private fun create(param: JSONObject, callback: ICallback) {
        // optString gives an empty string for a missing key, so the blank check covers both a
        // missing id and a whitespace-only id.
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isNullOrEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        var src = data.optString("src")
        // A non-empty src that is not an http or https URL is treated as a path inside the applet
        // and turned into an absolute local path. An empty src is passed on unchanged.
        if (src.length > 0 && !URLUtil.isNetworkUrl(src)) {
            src = host.appConfig.getLocalFileAbsolutePath(context, src)
        }
        // Negative start times are clamped, so -3 becomes 0.0.
        val startTime = data.optDouble("startTime", 0.0).coerceAtLeast(0.0)
        val autoplay = data.optBoolean("autoplay")
        val loop = data.optBoolean("loop")
        // Volume defaults to 1.0 and is passed on with no range check, only narrowed to Float.
        val volume = data.optDouble("volume", 1.0)
        //[0.5,2.0]
        val playbackRate = data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)
        // duration and onEnded are left null here, and any existing context with this id is
        // replaced.
        innerAudioContextManager.createContext(
            innerAudioContextId,
            src,
            startTime,
            autoplay,
            loop,
            volume.toFloat(),
            playbackRate.toFloat()
        )
        callback.onSuccess(null)
    }

    /**
     * 删除 InnerAudioContext
     */
    private fun destroy(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }

        innerAudioContextManager.destroy(innerAudioContextId)

        callback.onSuccess(null)
    }

    private fun play(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isNullOrEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        var src = data.optString("src")
        if (src.isNotBlank() && !URLUtil.isNetworkUrl(src)) {
            src = host.appConfig.getLocalFileAbsolutePath(context, src)
        }
        // Unlike in create, startTime is not clamped here.
        val startTime = data.optDouble("startTime", 0.0)

        // isPlayMethod defaults to true only when the key is absent. A key whose value is neither
        // a boolean nor a "true"/"false" string reads as false.
        val isPlayMethod = if (data.has("isPlayMethod")) {
            data.optBoolean("isPlayMethod", false)
        } else true

        val autoplay = data.optBoolean("autoplay")
        val loop = data.optBoolean("loop")
        val volume = data.optDouble("volume", 1.0)
        //[0.5,2.0]
        val playbackRate = data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)
        // Only an existing context is updated. An unknown id is ignored, yet success is still
        // reported below.
        innerAudioContextManager.updateContext(
            innerAudioContextId,
            src,
            isPlayMethod,
            autoplay,
            startTime,
            loop,
            volume.toFloat(),
            playbackRate.toFloat()
        )
        callback.onSuccess(null)
    }

    private fun pause(param: JSONObject, callback: ICallback) {
        // [{"innerAudioContextId":"1062728300","method":"pause","requestId":2}]
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.pause(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun stop(param: JSONObject, callback: ICallback) {
        // [{"innerAudioContextId":"614314985","method":"stop","requestId":19}]
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.stop(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun seek(param: JSONObject, callback: ICallback) {
        // [{"innerAudioContextId":"634384951","method":"seek","data":{"position":31},"requestId":29}]
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isNullOrEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // A missing position seeks to 0.0, but "data" must still be non-empty, so {"position":31}
        // passes while {} fails above.
        val position = data.optDouble("position", 0.0)
        innerAudioContextManager.seek(innerAudioContextId, position)
        callback.onSuccess(null)
    }

    override fun onDestroy() {
        if (innerAudioContextManagerLazy.isInitialized()) {
            innerAudioContextManager.releaseAll()
        }
    }

}
