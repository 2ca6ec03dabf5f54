/*
 * Runs a single AudioRecord and a background thread for each recording. startRecording() prepares
 * the AudioRecord, starts it, sets RECORDING and starts the thread. pause(), resume() and stop()
 * only change the volatile state on the caller's side. The thread's loop watches that state: it
 * sleeps while paused, reads and writes blocks while recording, and leaves at FINISH. It then
 * closes the file and posts the stop or error callback, followed by IDLE, to the main thread. A
 * recording is therefore complete only when the stop listener hears it, not when stop() returns.
 */
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch.FrameListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch.RecordStateListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch.RecordStopListener
import java.io.File
import kotlin.concurrent.thread

/**
 * The one microphone recorder: 16-bit PCM from AudioRecord, read in blocks on its own thread, each
 * block given to the frame listener and written to the file in its format (AudioFileWriter: raw PCM,
 * WAV, MP3 or AAC).
 * IDLE -> RECORDING <-> PAUSE -> FINISH (the file is being closed) -> IDLE. Listeners hear on the
 * main thread, frames on the recording thread.
 */
class Recorder private constructor() {

    enum class State { IDLE, RECORDING, PAUSE, FINISH }

    companion object {
        @JvmStatic
        val instance = Recorder()
    }

    /**
     * Written from the main thread and read by the recording loop on each pass, hence volatile.
     */
    @Volatile
    var state = State.IDLE
        private set

    private val main = Handler(Looper.getMainLooper())
    private var audioRecord: AudioRecord? = null
    /**
     * The AudioRecord's minimum buffer size, used as the size of each read.
     */
    private var blockSize = 0
    private var frameListener: FrameListener? = null
    private var stateListener: RecordStateListener? = null
    private var stopListener: RecordStopListener? = null

    fun setFrameListener(listener: FrameListener?) {
        frameListener = listener
    }

    fun setStateListener(listener: RecordStateListener?) {
        stateListener = listener
    }

    fun setStopListener(listener: RecordStopListener?) {
        stopListener = listener
    }

    /** Makes the AudioRecord for [config]; answers the size of one read block in bytes, 0 when the device refuses the settings. */
    @SuppressLint("MissingPermission")
    fun prepare(config: RecordConfig): Int {
        // While a recording is running, the current AudioRecord stays and its old block size is
        // answered.
        if (state != State.IDLE) return blockSize
        audioRecord?.release()
        audioRecord = null
        // Negative results are error codes for settings the device does not take.
        val size = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, AudioFormat.ENCODING_PCM_16BIT)
        if (size <= 0) return 0
        audioRecord = try {
            // The record's buffer is twice the block size, giving room for one block while the
            // previous one is being written.
            AudioRecord(config.audioSource, config.sampleRate, config.channelConfig, AudioFormat.ENCODING_PCM_16BIT, size * 2)
        } catch (e: Exception) {
            return 0
        }
        blockSize = size
        return size
    }

    fun startRecording(path: String?, config: RecordConfig) {
        if (state != State.IDLE) return
        // Preparing on every start lets a changed config take effect.
        prepare(config)
        val record = audioRecord
        // A constructed AudioRecord can still be uninitialized, for instance without the
        // microphone permission, so its state is checked before starting.
        if (path == null || record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            fail(if (path == null) "no file to record into" else "the microphone can't be opened")
            return
        }
        try {
            record.startRecording()
        } catch (e: Exception) {
            fail(e.message ?: "the microphone can't be opened")
            return
        }
        // Set before the thread starts, so the state listener hears RECORDING before any frame
        // arrives.
        setState(State.RECORDING)
        val file = File(path)
        // Taken now so that the thread's buffer size does not depend on a later prepare().
        val size = blockSize
        thread(name = "Recorder") { record(record, file, config, size) }
    }

    fun pause() {
        if (state != State.RECORDING) return
        audioRecord?.stop()
        setState(State.PAUSE)
    }

    fun resume() {
        if (state != State.PAUSE) return
        audioRecord?.startRecording()
        setState(State.RECORDING)
    }

    fun stop() {
        if (state != State.RECORDING && state != State.PAUSE) return
        // Only marks the end. The loop sees FINISH on its next pass, finishes the file and then
        // posts IDLE.
        setState(State.FINISH)
    }

    private fun record(record: AudioRecord, file: File, config: RecordConfig, size: Int) {
        val bytesPerSecond = config.sampleRate.toLong() * config.channelCount * 2
        // The duration in ms becomes a byte count: one minute at 16 kHz mono is 32000 * 60000 /
        // 1000 = 1,920,000 bytes.
        val limit = if (config.duration > 0) bytesPerSecond * config.duration / 1000 else Long.MAX_VALUE
        var total = 0L
        var error: String? = null
        try {
            file.parentFile?.mkdirs()
            // use() closes the writer, ending the format's data, however the loop exits.
            AudioFileWriter.open(config, file).use { writer ->
                val buffer = ByteArray(size)
                while (state != State.FINISH) {
                    if (state == State.PAUSE) {
                        Thread.sleep(20)
                        continue
                    }
                    val read = record.read(buffer, 0, buffer.size)
                    if (read < 0) {
                        error = "reading the microphone failed ($read)"
                        break
                    }
                    if (read == 0) continue
                    writer.write(buffer, read)
                    total += read
                    // A copy, because the buffer is overwritten by the next read.
                    frameListener?.onFrame(buffer.copyOf(read))
                    // Blocks read before the posted stop() runs post it again; those calls return
                    // at its state check.
                    if (total >= limit) main.post { stop() }
                }
            }
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        }
        try {
            record.stop()
        } catch (ignored: IllegalStateException) {
        }
        // Whole seconds, truncated: 50000 bytes at 32000 bytes/s gives 1.
        val seconds = total / bytesPerSecond
        main.post {
            if (error != null) {
                stateListener?.onError(error)
            } else {
                stopListener?.onStop(file, seconds)
            }
            // IDLE comes after the callbacks, so a startRecording() made inside onStop or onError
            // still sees FINISH and returns.
            setState(State.IDLE)
        }
    }

    private fun fail(message: String) {
        // Leaves the state unchanged, since nothing had started.
        main.post { stateListener?.onError(message) }
    }

    private fun setState(newState: State) {
        state = newState
        val listener = stateListener
        // On the main thread the listener is called at once; from elsewhere the call is posted
        // with the listener held at the time of the change.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener?.onStateChanged(newState)
        } else {
            main.post { listener?.onStateChanged(newState) }
        }
    }
}
