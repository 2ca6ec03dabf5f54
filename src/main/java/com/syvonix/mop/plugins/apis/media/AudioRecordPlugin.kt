/*
 * Exposes startRecord and stopRecord to applets by driving the shared Recorder singleton.
 * startRecord first obtains the applet's record scope, then the Android RECORD_AUDIO permission,
 * then configures and starts the recorder. Results reach the applet asynchronously: the stop
 * listener returns a temp file URL, and the state listener reports errors. The recording flag is
 * shared by these callbacks and blocks a second concurrent start.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.annotation.SuppressLint
import android.media.MediaRecorder
import android.util.Log
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.utils.file.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.Recorder
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch.RecordStateListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch.RecordStopListener
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class AudioRecordPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Captured once so every notifyUsingRecord and cancelUsing call for this plugin passes the
     * same key to the host.
     */
    private val instanceHash = this.hashCode()

    /**
     * Resolved lazily, so the temp directory is only looked up once a recording is actually
     * configured.
     */
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, host.appConfig)
    }

    /**
     * Set true before the permission prompt and cleared only on denial, disallow, recorder error
     * or stop. A second startRecord in that window fails fast instead of reconfiguring the shared
     * recorder.
     */
    private var recording = false
    /**
     * Requires a non-null context at construction; a null context throws here when the plugin is
     * created.
     */
    private val scopeManager = AppletScopeManager(context!!, host.appId)

    companion object {
        @JvmStatic
        private val TMP_FILE_PREFEX = "tmp_record_"
    }

    override fun invoke(
        module: String,
        api: String,
        param: JSONObject,
        callback: ICallback
    ) {
        // Unknown api names fall through without calling the callback.
        when (api) {
            "startRecord" -> {
                scopeManager.requestScope(
                    host,
                    ScopeRequest().apply { addScope("scope.record") }
                ) {
                    if (it) {
                        registerScopeListener()
                        startRecording(api, callback)
                    } else {
                        // Reports the refusal back to the scope manager before telling the applet,
                        // matching the order used in the permission-denied paths.
                        scopeManager.authResultCallback("scope.record", false)
                        callback.authDeny(api)
                    }
                }
            }
            "stopRecord" -> {
                stopRecording(param, callback)
            }
        }
    }

    override fun apis(): Array<String> = arrayOf("startRecord", "stopRecord")

    /**
     * Recorder.instance is process-wide, so a session still running when the plugin is destroyed
     * is stopped here. The scope listener is also removed so it cannot call stopRecording
     * afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        val recorder = Recorder.instance
        if (recorder.state != Recorder.State.IDLE) {
            Recorder.instance.stop()
        }
        scopeManager.unregisterScopeChange()
    }

    private fun registerScopeListener() {
        // If the applet's record scope is revoked mid-session, recording is stopped with no
        // callback to answer.
        scopeManager.registerScopeChange(object : AppletScopeManager.AppletScopeListener {
            override fun onScopeChanged(bean: AppletScopeBean) {
                if (bean.scope == "scope.record" && bean.isDisallow) {
                    stopRecording(JSONObject(), null)
                }
            }
        })
    }

    /**
     * Succeeds immediately without waiting for the recorder. The file URL is delivered separately
     * through the startRecord callback's stop listener, and param is not read.
     */
    private fun stopRecording(param: JSONObject, callback: ICallback?) {
        Recorder.instance.stop()
        callback?.onSuccess(JSONObject())
    }

    @SuppressLint("CheckResult")
    private fun startRecording(api: String, callback: ICallback) {
        if (recording) {
            callback.onFail(JSONObject().put("errMsg", "Recording in progress..."))
            return
        }
        recording = true

        // These values are fixed, so each when below resolves to a single branch. Here "auto" maps
        // to AudioSource.DEFAULT and "mp3" maps to Format.MP3.
        val designatedSampleRate = 8000
        val designatedSource = "auto"
        val designatedFormat = "mp3"
        val designatedDuration = 60000

        askForPermissions(host.activity, Manifest.permission.RECORD_AUDIO)
            .onGranted {
                scopeManager.authResultCallback("scope.record", true)

                val recordConfig: RecordConfig = RecordConfig()
                recordConfig.setSampleRate(designatedSampleRate)
                recordConfig
                    .setAudioSource(
                        when(designatedSource) {
                            "auto" -> MediaRecorder.AudioSource.DEFAULT
                            "mic" -> MediaRecorder.AudioSource.MIC
                            "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                            "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                            "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                            else -> MediaRecorder.AudioSource.DEFAULT
                        }
                    )
                recordConfig.setOutputDir(tempDirProvider.dirForWrite.absolutePath)
                recordConfig
                    .setFormat(
                        when(designatedFormat) {
                            "mp3" -> RecordConfig.Format.MP3
                            "aac" -> RecordConfig.Format.AAC
                            "wav" -> RecordConfig.Format.WAV
                            "pcm" -> RecordConfig.Format.PCM
                            "PCM" -> RecordConfig.Format.PCM
                            else -> RecordConfig.Format.MP3
                        }
                    )
                // 16 = mono input, 12 = stereo input
                if (recordConfig.format == RecordConfig.Format.MP3) {
                    // Because the format is always MP3 here, this branch is the one taken.
                    recordConfig.setChannelConfig(16)
                } else {
                    recordConfig.setChannelConfig(12)
                }
                // Caps the duration at 600000 ms. With 60000 the cap has no effect and 60000 is
                // used.
                recordConfig.setDuration(designatedDuration.coerceAtMost(600000).toLong())

                // Listeners are replaced on each start, so only the most recent startRecord
                // callback receives results.
                Recorder.instance.setFrameListener(null)
                Recorder.instance.setStateListener(object : RecordStateListener {
                    override fun onError(error: String?) {
                        if (host is AppHost) {
                            host.cancelUsing(instanceHash, true)
                        }
                        callback.onFail(JSONObject().put("errMsg", error ?: ""))
                        recording = false
                    }

                    // Any state other than RECORDING, including pause or idle, makes the host
                    // cancel its in-use indication for this instance.
                    override fun onStateChanged(state: Recorder.State) {
                        if (host is AppHost) {
                            if (state == Recorder.State.RECORDING) {
                                host.notifyUsingRecord(instanceHash)
                            } else {
                                host.cancelUsing(instanceHash, true)
                            }
                        }
                    }
                })
                Recorder.instance.setStopListener(object : RecordStopListener {
                    override fun onStop(wavFile: File, costTime: Long) {
                        val tmpPath = wavFile.absolutePath
                        val url = "finfile://${tmpPath.substringAfterLast("/")}"
                        callback.onSuccess(JSONObject().put("tempFilePath", url))
                        recording = false
                    }
                })
                Recorder.instance.startRecording(buildFilePath(recordConfig.outputDir, recordConfig.format), recordConfig)
            }
            .onDenied { list ->
                scopeManager.authResultCallback("scope.record", false)
                // Passes the denied permission list so the applet can tell which permission was
                // refused.
                callback.unauthorized(api, list)
                recording = false
            }
            .onDisallowByApplet {
                scopeManager.authResultCallback("scope.record", false)
                callback.disableAuthorized(api)
                recording = false
            }.go()
    }

    /**
     * Returns null when the output directory cannot be created, and that null is passed straight
     * to startRecording.
     */
    private fun buildFilePath(folderPath: String, format: RecordConfig.Format): String? {
        val folder = FileUtils.ensureDir(folderPath)
        if (!folder) {
            Log.w("InnerApi", "文件夹创建失败：$folderPath")
            return null
        }
        // Produces "<folder>/tmp_record_<timestamp><extension>", with the timestamp formatted as
        // yyyyMMdd_HH_mm_ss. Two starts within the same second would therefore build the same
        // path.
        return String.format(
            Locale.getDefault(),
            "%s/%s%s",
            folderPath,
            String.format(Locale.getDefault(),
                "${TMP_FILE_PREFEX}%s",
                FileUtils.formatNow(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))),
            format.extension
        )
    }
}
