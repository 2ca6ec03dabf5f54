/*
 * Coordinates one audio and one video encoder that write into an MP4 muxer through a shared lock.
 * Callers must call initEncoders on a thread with a Looper, then start, then stop. Stop discards
 * both encoders, so initEncoders must run again before the next start. Output goes to a temporary
 * file beside the target. Once both encoders report they have stopped, the file is finalized on
 * the init thread: it is either renamed to the target or deleted.
 */
package com.syvonix.lib.applet.camera.recorder

import android.media.MediaCodecInfo
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.media.audio.AudioConfig
import com.syvonix.lib.applet.media.audio.AudioEncoder
import com.syvonix.lib.applet.media.config.video.VideoConfig2
import com.syvonix.lib.applet.media.config.video.VideoEncoder
import java.io.File

class RecordSession {

    companion object

    private val lock: RecordSessionLock = RecordSessionLock()

    private var writer: Mp4Muxer? = null

    private var audioEncoder: AudioEncoder? = null

    private var videoEncoder: VideoEncoder? = null

    private var handler: Handler? = null

    private var outputFile: File? = null

    private var startTime: Long = 0L

    fun initEncoders(
            audioCallback: AudioEncoder.AudioCapabilityCallback,
            videoCallback: VideoEncoder.VideoCapabilityCallback,
            function: (Boolean) -> Unit
    ) {
        // Throws if the calling thread has no Looper; the ready callback and the stop finalization
        // are both posted to this thread.
        handler = Handler(Looper.myLooper()!!)
        audioEncoder = AudioEncoder(lock)
        videoEncoder = VideoEncoder(lock)

        var audioReady = false
        var videoReady = false

        // Notifies once both encoders have reported their capabilities
        val checkReady: () -> Unit = {
            if (audioReady && videoReady) {
                handler?.post { function(true) }
            }
        }
        audioEncoder?.setCapabilityCallback(object : AudioEncoder.AudioCapabilityCallback {
            override fun createConfig(audioCapabilities: MediaCodecInfo.AudioCapabilities): AudioConfig {
                // Readiness is marked when the encoder asks for its config, before the caller's
                // config callback runs, so the ready notification can be posted before that config
                // is returned.
                audioReady = true
                checkReady()
                return audioCallback.createConfig(audioCapabilities)
            }
        })
        videoEncoder?.setCapabilityCallback(object : VideoEncoder.VideoCapabilityCallback {
            override fun createConfig(videoCapabilities: MediaCodecInfo.VideoCapabilities): VideoConfig2 {
                videoReady = true
                checkReady()
                return videoCallback.createConfig(videoCapabilities)
            }
        })
    }

    fun start(file: File, function: (File) -> Unit) {
        if (audioEncoder == null || videoEncoder == null) {
            return
        }
        this.outputFile = file
        // The muxer writes to the target path plus ".tmp"; the target name itself is only used
        // after stop, in the rename.
        writer = Mp4Muxer(File("${file.absolutePath}.tmp"))
        // Reset before either encoder receives the muxer.
        lock.reset()
        audioEncoder?.start(writer!!)
        videoEncoder?.start(writer!!, function)
        startTime = System.currentTimeMillis()
    }

    fun stop(function: ((File) -> Unit)?) {
        val stopAction = StopAction(function)
        audioEncoder?.stop { timestamp ->
            stopAction.audioTimestamp = timestamp
            stopAction.audioDone = true
            stopAction.check()
        }
        // Cleared right away, so a repeated stop, or a start before a new initEncoders, does
        // nothing.
        audioEncoder = null
        videoEncoder?.stop { timestamp ->
            stopAction.videoTimestamp = timestamp
            stopAction.videoDone = true
            stopAction.check()
        }
        videoEncoder = null
    }

    /**
     * Gathers the two asynchronous stop results; the encoders may report in either order, and only
     * the second report triggers finalization.
     */
    private inner class StopAction(val function: ((File) -> Unit)?) {
        var audioDone = false
        var videoDone = false
        var audioTimestamp = 0L
        var videoTimestamp = 0L

        fun check() {
            if (audioDone && videoDone) {
                handler?.post(object : Runnable {
                    override fun run() {
                        val file = this@RecordSession.writer!!.outputFile
                        var success = true
                        try {
                            this@RecordSession.writer?.stop()
                            this@RecordSession.writer?.release()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            success = false
                        } finally {
                            this@RecordSession.writer = null
                        }
                        // Recordings that failed, are shorter than 2 s or lack audio or video samples are discarded
                        val time = System.currentTimeMillis() - startTime
                        if (!success ||
                                time < 2000 ||
                                this@StopAction.audioTimestamp <= 0 ||
                                this@StopAction.videoTimestamp <= 0) {
                            file.delete()
                        } else {
                            file.renameTo(this@RecordSession.outputFile!!)
                        }
                        // The callback receives the target path in both branches, so callers must
                        // check the file to learn whether the recording was kept.
                        function?.invoke(this@RecordSession.outputFile!!)
                        this@RecordSession.outputFile = null
                    }
                })
                // Because the handler is dropped after posting, a later check on this session
                // posts nothing until initEncoders creates a new handler.
                handler = null
            }
        }
    }

}
