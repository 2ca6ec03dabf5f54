/*
 * Applies one start request to the shared Recorder once microphone permission is granted, acting
 * as the () -> Unit action handed to onGranted. It builds a RecordConfig from the request options,
 * then creates and starts a fresh AudioFrameRecorder on the plugin. Next it prepares the recorder
 * to learn its block size, registers the frame, state and stop listeners, and starts recording.
 */
package com.syvonix.mop.plugins.apis.media

import android.media.AudioFormat
import android.media.MediaRecorder
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.Recorder
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import jsonbuilder.JsonPayload
import org.json.JSONObject
import kotlin.math.min

internal class RecordStarter(
    val plugin: RecordManagerPlugin,
    private val sampleRate: Int,
    private val audioSource: String,
    private val format: String,
    private val channels: Int,
    private val duration: Int,
    val frameSize: Long,
    private val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        plugin.scopeManager.authResultCallback("scope.record", true)
        val config = RecordConfig()
        config.sampleRate = sampleRate
        // Unknown source names fall back to DEFAULT, the same as auto.
        config.audioSource = when (audioSource) {
            "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
            "mic" -> MediaRecorder.AudioSource.MIC
            "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
            "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
            "auto" -> MediaRecorder.AudioSource.DEFAULT
            else -> MediaRecorder.AudioSource.DEFAULT
        }
        config.outputDir = plugin.tempDirProvider.dirForWrite.absolutePath
        // Both PCM and pcm select PCM; any other format becomes MP3.
        config.format = when (format) {
            "PCM" -> RecordConfig.Format.PCM
            "aac" -> RecordConfig.Format.AAC
            "mp3" -> RecordConfig.Format.MP3
            "wav" -> RecordConfig.Format.WAV
            "pcm" -> RecordConfig.Format.PCM
            else -> RecordConfig.Format.MP3
        }
        // Only a value of exactly 1 gives mono; 0, 2 or any larger count records in stereo.
        if (channels == 1) {
            config.channelConfig = AudioFormat.CHANNEL_IN_MONO
        } else {
            config.channelConfig = AudioFormat.CHANNEL_IN_STEREO
        }
        // Duration is capped at ten minutes: 900000 ms becomes 600000, while 30000 stays as it is.
        config.duration = min(duration, 10 * 60 * 1000).toLong()
        plugin.audioFrameManager = AudioFrameRecorder(plugin.host, plugin.invokeByJSSDK)
        plugin.frameRecorders.add(plugin.audioFrameManager)
        plugin.audioFrameManager.start()

        // prepare must run before alignment, because the block size it returns sets the buffer
        // size used by both the frame and state listeners.
        val blockSize = Recorder.instance.prepare(config)
        val bufferSize = plugin.alignFrameSize(frameSize, blockSize)

        // 监听帧
        Recorder.instance.setFrameListener(FrameCallback(this, bufferSize))

        Recorder.instance.setStateListener(StateListener(this, bufferSize))

        Recorder.instance.setStopListener(StopCallback(this))

        // The listeners are set before this call so the first state change and frames are seen.
        // Success and onStart are reported after it returns.
        Recorder.instance.startRecording(
            plugin.createRecordFilePath(config.outputDir, config.format),
            config
        )

        callback.onSuccess(JSONObject())
        plugin.sendRecorderEvent("onStart", JsonPayload())
    }
}
