package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import org.json.JSONArray
import org.json.JSONObject

/**
 * 语音播放接口
 * 注意：仅支持 finfile:// 本地路径，不支持网络地址(http://、https://)
 */
class AudioApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Created on the first playVoice, pauseVoice or stopVoice call, with no context and only the
     * host.
     */
    private val innerAudioContextManager by lazy {
        InnerAudioContextManager(context = null, host = host)
    }

    /**
     * The resolved path of the voice last played, also used as its manager id. It is null before
     * the first play and after stopVoice. The onEnded callback destroys the context but leaves
     * this field set.
     */
    private var currentSrc: String? = null

    override fun apis(): Array<String> {
        return arrayOf(
            "playVoice",
            "pauseVoice",
            "stopVoice",
            "getAvailableAudioSources"
        )
    }

    /**
     * Unknown api names match no branch and get no callback at all.
     */
    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        when (api) {
            "playVoice" -> {
                playVoice(param, callback)
            }
            "pauseVoice" -> {
                pauseVoice(callback)
            }
            "stopVoice" -> {
                stopVoice(callback)
            }
            "getAvailableAudioSources" -> {
                getAvailableAudioSources(callback)
            }
        }
    }

    /**
     * 开始播放语音，同时只允许一个语音文件播放，如果前一个语音文件还没播放完，将中断前一个语音播放
     */
    private fun playVoice(param: JSONObject, callback: ICallback) {

        // Null or empty params fail without a message, and so does an unresolvable path below.
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val filePath = resolveLocalPath(param.optString("filePath"))
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong returns 0 for a missing or non-numeric key, so both of those cases fail as
        // "duration invalid".
        val duration = param.optLong("duration")
        if (duration <= 0L) {
            callback.fail("duration invalid")
            return
        }

        // Playing the same path again reuses its context, so a paused voice resumes where it stopped.
        val context = innerAudioContextManager.findById(filePath)
        // A new path first destroys the previous voice's context, so only one voice plays at a
        // time.
        if (context == null) {

            val currentSrc = currentSrc
            if (currentSrc != null) {
                innerAudioContextManager.destroy(currentSrc)
            }
            this.currentSrc = filePath

            // The context is created with autoplay off, and the updateContext call that follows
            // sets autoplay and isPlayMethod to start playback.
            innerAudioContextManager.createContext(
                id = filePath,
                src = filePath,
                startTime = 0.0,
                autoplay = false,
                loop = false,
                volume = 1.0f,
                playbackRate = 1.0f,
                duration = duration,
                onEnded = object: InnerAudioContext.InnerAudioContextOnEndedCallback {

                    // Frees the context by the same path id, so a later playVoice with this path
                    // takes the create branch again.
                    override fun onEnded() {
                        // 播放结束后立即释放资源
                        innerAudioContextManager.destroy(filePath)
                    }
                }
            )

            innerAudioContextManager.updateContext(
                id = filePath,
                src = filePath,
                autoplay = true,
                loop = false,
                startTime = 0.0,
                isPlayMethod = true,
                volume = 1.0f,
                playbackRate = 1.0f,
                duration = duration
            )

            callback.onSuccess(null)
        } else {
            this.currentSrc = filePath
            // Reuses the existing context instead of destroying it, and only updates currentSrc to
            // point at it.
            context.update(
                src = filePath,
                autoplay = true,
                loop = false,
                startTime = 0.0,
                obeyMuteSwitch = false,
                volume = 1.0f,
                playbackRate = 1.0f,
                duration = duration
            )
            callback.onSuccess(null)
        }
    }

    /**
     * 暂停播放语音
     */
    private fun pauseVoice(callback: ICallback) {
        val currentSrc = currentSrc
        // With no voice started, or after stopVoice, pausing fails.
        if (!currentSrc.isNullOrBlank()) {
            innerAudioContextManager.pause(currentSrc)
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    /**
     * 结束播放语音，再次调用 playVoice 将从头开始播放
     */
    private fun stopVoice(callback: ICallback) {

        val currentSrc = currentSrc
        if (!currentSrc.isNullOrBlank()) {
            // Clearing currentSrc after destroying the context means the next playVoice creates a
            // fresh context and starts from the beginning.
            innerAudioContextManager.destroy(currentSrc)
            this.currentSrc = null
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    /**
     * Returns a fixed list; nothing is queried from the device.
     */
    private fun getAvailableAudioSources(callback: ICallback) {

        val result = JSONObject()
        val audioSources = JSONArray()
        audioSources.put("auto")
        audioSources.put("mic")
        audioSources.put("camcorder")
        audioSources.put("voice_recognition")
        audioSources.put("voice_communication")
        result.put("audioSources", audioSources)
        result.put("errMsg", "getAvailableAudioSources:ok")

        callback.onSuccess(result)
    }

    /**
     * Returns an absolute local path, or null for blank input, http/https URLs and any other
     * scheme.
     */
    private fun resolveLocalPath(localUrl: String?): String? {
        if (localUrl.isNullOrBlank()) {
            return null
        }

        if (URLUtil.isNetworkUrl(localUrl)) {
            return null
        } else if (localUrl.startsWith("finfile://")) {
            // context is the activity passed to BaseApi.
            return host.appConfig.getLocalFileAbsolutePath(context, localUrl)
        }

        return null
    }

}
