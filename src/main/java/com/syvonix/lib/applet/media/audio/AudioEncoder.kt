/*
 * Records microphone audio as AAC samples for an MP4 muxer. setCapabilityCallback must run first:
 * it builds the MediaCodec and keeps the config, and start does nothing without them. start opens
 * an AudioRecord and runs a named thread that reads PCM into the codec's input buffers, stamps
 * each buffer with a time derived from the bytes read so far, and drains encoded output into the
 * muxer through an EncoderTrack under the shared session lock. stop clears the running flag, which
 * makes the thread queue end-of-stream and drain before its finally frees the recorder and codec,
 * then reports the last sample's time.
 */
package com.syvonix.lib.applet.media.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import com.syvonix.lib.applet.camera.recorder.EncoderTrack
import com.syvonix.lib.applet.camera.recorder.Mp4Muxer
import com.syvonix.lib.applet.camera.recorder.RecordSessionLock
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The audio side of a recording: the microphone (AudioRecord) through the device's AAC encoder into the muxer,
 * on a thread of its own. Its config comes from the codec's capabilities.
 */
class AudioEncoder(private val lock: RecordSessionLock) {

    /**
     * Given the chosen encoder's audio capabilities, returns the sample rate, channel count and
     * bitrate the encoder format is built from.
     */
    interface AudioCapabilityCallback {
        fun createConfig(capabilities: MediaCodecInfo.AudioCapabilities): AudioConfig
    }

    private var codec: MediaCodec? = null
    private var config: AudioConfig? = null
    private var output: EncoderTrack? = null
    private var thread: Thread? = null

    /**
     * Written by stop on the caller's thread and read by the recording thread on each pass, so it
     * is volatile.
     */
    @Volatile
    private var running = false

    /** Finds the AAC encoder, asks [callback] for a config within its capabilities and sets the encoder up; no encoder, no callback. */
    fun setCapabilityCallback(callback: AudioCapabilityCallback) {
        try {
            // first throws when no encoder lists AAC; the catch below turns that into a log line
            // and leaves codec null, so start returns at once.
            val info = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .first { it.isEncoder && it.supportedTypes.any { type -> type.equals(MIME, true) } }
            val config = callback.createConfig(info.getCapabilitiesForType(MIME).audioCapabilities)
            val format = MediaFormat.createAudioFormat(MIME, config.sampleRate, config.channelCount).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            }
            // If configure throws, the new codec is released before the error goes on, so codec is
            // never assigned and config stays unset.
            codec = MediaCodec.createEncoderByType(MIME).apply {
                try {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                } catch (e: Exception) {
                    release()
                    throw e
                }
            }
            this.config = config
        } catch (e: Exception) {
            FLog.w(TAG, "no audio encoder: $e")
        }
    }

    @SuppressLint("MissingPermission")
    fun start(muxer: Mp4Muxer) {
        val codec = codec ?: return
        // config is assigned right after codec in setCapabilityCallback, with nothing between that
        // can throw, so it is present whenever codec is.
        val config = config!!
        val channel = if (config.channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        // getMinBufferSize can return a negative error code, which the floor turns into 4096; a
        // minimum of 3528 also becomes 4096, and the AudioRecord buffer is then 8192, twice the
        // read chunk.
        val size = AudioRecord.getMinBufferSize(config.sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
        val record = AudioRecord(MediaRecorder.AudioSource.CAMCORDER, config.sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, size * 2)
        val output = EncoderTrack(codec).also { this.output = it }
        running = true
        thread = Thread({
            try {
                record.startRecording()
                codec.start()
                val chunk = ByteArray(size)
                var bytes = 0L
                do {
                    val index = codec.dequeueInputBuffer(TIMEOUT_US)
                    // continue in a do-while jumps to the condition, so when no input buffer frees
                    // up within 10 ms the output is drained before the next try.
                    if (index < 0) continue
                    val buffer = codec.getInputBuffer(index)!!.apply { clear() }
                    val stopping = !running
                    // no more than the codec's buffer takes
                    val read = if (stopping) 0 else record.read(chunk, 0, minOf(chunk.size, buffer.remaining())).coerceAtLeast(0)
                    // the time of a sample is the audio read before it
                    val timeUs = bytes * 1_000_000L / (2L * config.channelCount * config.sampleRate)
                    // When stopping, an empty end-of-stream buffer is queued, then drain is
                    // retried up to 100 times with a 10 ms wait until it returns true, and the
                    // loop ends either way.
                    if (stopping) {
                        codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        var tries = 0
                        while (!output.drain(muxer, lock, TIMEOUT_US) && ++tries < 100) Unit
                        break
                    }
                    buffer.put(chunk, 0, read)
                    codec.queueInputBuffer(index, 0, read, timeUs, 0)
                    // bytes counts PCM bytes queued so far; at 44100 Hz stereo 16-bit, 176400
                    // bytes give the next buffer a time of 1_000_000 us.
                    bytes += read
                } while (!output.drain(muxer, lock))
            } catch (e: Exception) {
                FLog.w(TAG, "audio recording failed: $e")
            } finally {
                // The stops are wrapped so that a failing stop, for instance on a recorder that
                // never started, still lets both releases run.
                runCatching { record.stop() }
                record.release()
                runCatching { codec.stop() }
                codec.release()
            }
        }, TAG).apply { start() }
    }

    /** Ends the audio; [function] gets the last sample's time (us), 0 when none was written. */
    fun stop(function: (Long) -> Unit) {
        // Clearing the flag makes the thread end its stream; the join waits at most 2 s, and the
        // fields are cleared whether or not the thread has finished.
        running = false
        thread?.join(2000)
        thread = null
        // Without output, start never launched a thread, so the codec built by
        // setCapabilityCallback is released here; otherwise the thread's finally releases it.
        if (output == null) codec?.release()
        codec = null
        function(output?.lastTimeUs ?: 0L)
    }

    companion object {
        private const val TAG = "AudioEncoder"
        private const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val TIMEOUT_US = 10_000L
    }
}

/** What the AAC encoder is set up with. */
class AudioConfig(val channelCount: Int, val sampleRate: Int, val channelConfig: Int, val bitrate: Int)
