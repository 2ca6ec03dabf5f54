/*
 * Serves the applet's recorderManager API by mapping its start, pause, resume and stop methods
 * onto the shared Recorder singleton, and accepts each call only from the recorder states where it
 * applies. Start and resume first pass a scope check. Start also asks for the RECORD_AUDIO
 * permission and then hands the work to RecordStarter, which wires FrameCallback, StateListener
 * and StopCallback back into this plugin. Each handled outcome is answered on the callback, and
 * most are also sent as an onRecorderManager event through sendRecorderEvent, whose route depends
 * on the invokeByJSSDK flag of the latest call. The plugin keeps the frame recorders it created so
 * that onDestroy can stop them.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.disableAuthorizedMsg
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.api.unauthorizedMsg
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.utils.file.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.Recorder
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import jsonbuilder.JsonPayload
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Objects
import kotlin.math.ceil

class RecordManagerPlugin(internal val host: Host) : AppletApi(host.activity) {

    companion object {
        const val DEFAULT_CODE = 0
    }

    /**
     * Every invoke call overwrites this flag, so later events, including those sent from the
     * listeners, go to the bridge chosen by the most recent call.
     */
    internal var invokeByJSSDK = false
    /**
     * RecordStarter sets this on each start before it registers the frame and state listeners;
     * reading it before the first start throws.
     */
    internal lateinit var audioFrameManager: AudioFrameRecorder
    /**
     * Identity key passed to notifyUsingRecord and cancelUsing, so the AppHost can track this
     * plugin's recording usage.
     */
    internal val usingId = hashCode()
    /**
     * Each start appends its AudioFrameRecorder here and nothing removes it, so onDestroy can stop
     * all of them.
     */
    internal val frameRecorders = arrayListOf<AudioFrameRecorder>()

    /**
     * Built on first use; it throws NullPointerException if context is null at that moment.
     */
    internal val scopeManager by lazy {
        AppletScopeManager(Objects.requireNonNull(context), host.appId)
    }

    internal val tempDirProvider by lazy {
        // 注意这里的context需非空
        AppletTempDirProvider.createByAppConfig(context!!, host.appConfig)
    }

    override fun apis(): Array<String> {
        return arrayOf("recorderManager")
    }

    /**
     * Only the method field picks the action. Start reads its options from the nested data object,
     * while pause gets the whole params so it can see the type field. Unknown methods fail with no
     * event.
     */
    override fun invoke(event: String, apiName: String, params: JSONObject, callback: ICallback) {
        invokeByJSSDK = params.optBoolean("invokeByJSSDK")
        val paramsName = params.optString("method")
        val data = params.optJSONObject("data")

        when (paramsName) {
            "start" -> {
                // The scope check runs before start, so a refused scope ends with auth deny and
                // start is never called.
                requestRecordScope(callback) { start(apiName, data, callback) }
            }
            "pause" -> {
                pause(params, callback)
            }
            "stop" -> {
                stop(callback)
            }
            "resume" -> {
                resume(callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * Starting is accepted only from IDLE. RECORDING gets its own message, and any other state
     * falls through to the generic failure at the end.
     */
    private fun start(apiName: String, params: JSONObject?, callback: ICallback) {
        if (params == null) {
            callback.fail("start record fail")
            sendRecorderEvent("onError", JsonPayload().apply {
                "errMsg" to "operateRecorder:fail start record fail"
            })
            return;
        }
        when (Recorder.instance.state) {
            Recorder.State.IDLE -> {
                // Missing options fall back to defaults: 60000 ms duration, 8000 Hz, two channels,
                // mp3, and frameSize 0, which turns off frame delivery in FrameCallback.
                val duration = params.optInt("duration", 60000)
                if (duration <= 0) {
                    callback.fail("start record fail")
                    sendRecorderEvent("onError", JsonPayload().apply {
                        "errMsg" to "operateRecorder:fail start record fail"
                    })
                    return;
                }
                val sampleRate = params.optInt("sampleRate", 8000)

                val channels = params.optInt("numberOfChannels", 2)

                val format = params.optString("format", "mp3")

                val frameSize = params.optLong("frameSize", 0)

                // frameSize is read as a Long so values above Int.MAX_VALUE can be rejected here;
                // the limit also keeps 1024 * frameSize in alignFrameSize within Long range.
                if (frameSize > Int.MAX_VALUE) {
                    callback.fail("start record fail frameSize is greater than ${Int.MAX_VALUE}")
                    sendRecorderEvent("onError", JsonPayload().apply {
                        "errMsg" to "operateRecorder:fail frameSize is greater than ${Int.MAX_VALUE}"
                    })
                    return;
                }

                val audioSource = params.optString("audioSource", "auto")

                // The RecordStarter instance is the granted action. Both refusal paths report the
                // scope as not authorized and emit onError with the matching message.
                askForPermissions(host.activity, Manifest.permission.RECORD_AUDIO)
                    .onGranted(
                        RecordStarter(
                            this,
                            sampleRate,
                            audioSource,
                            format,
                            channels,
                            duration,
                            frameSize,
                            callback
                        )
                    )
                    .onDenied {
                        scopeManager.authResultCallback("scope.record", false)
                        callback.unauthorized(apiName, it)
                        sendRecorderEvent("onError", JsonPayload().apply {
                            "errMsg" to unauthorizedMsg("operateRecorder", it)
                        })
                    }
                    .onDisallowByApplet {
                        scopeManager.authResultCallback("scope.record", false)
                        callback.disableAuthorized(apiName)
                        sendRecorderEvent("onError", JsonPayload().apply {
                            "errMsg" to disableAuthorizedMsg("operateRecorder")
                        })
                    }
                    .go()
                return;
            }
            Recorder.State.RECORDING -> {
                callback.fail("audio is recording, don't start record again")
                sendRecorderEvent("onError", JsonPayload().apply {
                    "errMsg" to "operateRecorder:fail audio is recording, don't start record again"
                })
                return;
            }
            else -> {
            }
        }
        callback.fail("start record fail")
        sendRecorderEvent("onError", JsonPayload().apply {
            "errMsg" to "operateRecorder:fail start record fail"
        })

    }

    /**
     * Pausing succeeds only from RECORDING.
     */
    private fun pause(params: JSONObject, callback: ICallback) {
        when (Recorder.instance.state) {
            Recorder.State.PAUSE -> {
                callback.fail("audio is pause, don't pause record again")
                sendRecorderEvent("onError", JsonPayload().apply {
                    "errMsg" to "operateRecorder:fail audio is pause, don't pause record again"
                })
                return;
            }
            Recorder.State.RECORDING -> {
                Recorder.instance.pause()
                callback.onSuccess(JSONObject())
                sendRecorderEvent("onPause", JsonPayload())
                return;
            }
            else -> {
            }
        }
        // A pause that does not apply and carries type onAppEnterBackground ends silently, with
        // neither a callback nor an event.
        val paramType = params.has("type")
        if (paramType && params.optString("type") == "onAppEnterBackground") {
            return;
        }
        callback.onFail()
        sendRecorderEvent("onError", JsonPayload().apply {
            "errMsg" to "operateRecorder:fail pause record fail"
        })
    }

    /**
     * Resuming from PAUSE checks the record scope again, so a scope revoked during the pause ends
     * with auth deny.
     */
    private fun resume(callback: ICallback) {
        when (Recorder.instance.state) {
            Recorder.State.PAUSE -> {
                requestRecordScope(callback) {
                    Recorder.instance.resume()
                    callback.onSuccess(JSONObject())
                    sendRecorderEvent("onResume", JsonPayload())
                }
                return;
            }
            Recorder.State.RECORDING -> {
                callback.fail("audio is recording, don't resume record again")
                sendRecorderEvent("onError", JsonPayload().apply {
                    "errMsg" to "operateRecorder:fail audio is recording, don't resume record again"
                })
                return;
            }
            else -> {
            }
        }
        callback.onFail()
        sendRecorderEvent("onError", JsonPayload().apply {
            "errMsg" to "operateRecorder:fail resume record fail"
        })
    }

    private fun stop(callback: ICallback) {
        when (Recorder.instance.state) {
            Recorder.State.FINISH -> {
                callback.fail("audio is stop, don't stop record again")
                sendRecorderEvent("onError", JsonPayload().apply {
                    "errMsg" to "operateRecorder:fail audio is stop, don't stop record again"
                })
                return;
            }
            // Stop reports success at once; the onStop event with the file comes later from
            // StopCallback. Stopping from IDLE fails.
            Recorder.State.RECORDING, Recorder.State.PAUSE -> {
                Recorder.instance.stop();
                callback.onSuccess(JSONObject())
                return;
            }
            else -> {
            }
        }
        callback.onFail()
        sendRecorderEvent("onError", JsonPayload().apply {
            "errMsg" to "operateRecorder:fail stop record fail"
        })
    }

    /**
     * 将frameSize乘以1024后向上对齐到blockSize的整数倍
     */
    internal fun alignFrameSize(frameSize: Long, blockSize: Int): Long {
        // 有可能会遇到blockSize为0的情况，防止除零错误发生
        val nonZeroBlockSize = Math.max(1, blockSize)
        // Example: frameSize 5 and blockSize 1000 give 5120 / 1000 = 5.12, which rounds up to 6,
        // so the result is 6000. A blockSize of 0 is treated as 1 and gives 5120, and a frameSize
        // of 0 gives 0.
        val multiplier = ceil(1024 * frameSize / nonZeroBlockSize.toDouble()).toLong()
        return nonZeroBlockSize * multiplier
    }

    /**
     * Returns null when the directory cannot be created. Otherwise it returns
     * dir/tmp_record_<time><extension>, with the time in yyyyMMdd_HH_mm_ss form at one-second
     * resolution.
     */
    internal fun createRecordFilePath(dir: String, format: RecordConfig.Format): String? {
        if (!FileUtils.ensureDir(dir)) {
            FLog.w("RecordManagerPlugin", "文件夹创建失败：$dir")
            return null
        }

        val random = String.format(
            Locale.getDefault(),
            "tmp_record_%s", FileUtils.formatNow(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))
        )
        return String.format(Locale.getDefault(), "%s/%s%s", dir, random, format.getExtension())
    }

    /**
     * Runs action only when the host grants scope.record. On refusal it fails the callback and
     * emits onError with errno 103.
     */
    private fun requestRecordScope(callback: ICallback, action: () -> Unit) {
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.record")
        scopeManager.requestScope(host, scopeRequest) { allow ->
            if (allow) {
                action()
            } else {
                scopeManager.authResultCallback("scope.record", false)
                callback.fail("auth deny")
                sendRecorderEvent("onError", JsonPayload().apply {
                    "errMsg" to "operateRecorder:fail auth deny"
                    "errno" to 103
                })
            }
        }
    }

    /**
     * Stops the shared recorder unless it is idle, stops every frame recorder this plugin created,
     * and releases the host's recording usage entry.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Recorder.instance.state != Recorder.State.IDLE) {
            Recorder.instance.stop()
        }
        frameRecorders.forEach { audioFrameRecorder -> audioFrameRecorder.stop() }
        host.let {
            if (it is AppHost) {
                it.cancelUsing(usingId, true)
            }
        }
    }

    /**
     * Wraps the event as method plus data and sends it on the onRecorderManager channel. When
     * invokeByJSSDK is set it goes to the current page's web bridge and is dropped if there is no
     * current page or page core; otherwise it goes to the service bridge.
     */
    internal fun sendRecorderEvent(event: String, data: JsonPayload) {
        val callbackData = JsonPayload().apply {
            "method" to event
            "data" to data
        }
        if (invokeByJSSDK) {
            host.currentPage?.pageCore?.sendToWebJSBridge("onRecorderManager", callbackData.toString())
        } else {
            host.sendToServiceJSBridge("onRecorderManager", callbackData.toString())
        }
    }
}
