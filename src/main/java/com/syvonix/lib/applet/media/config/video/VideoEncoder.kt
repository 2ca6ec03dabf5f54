package com.syvonix.lib.applet.media.config.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecList
import android.media.MediaFormat
import com.syvonix.lib.applet.camera.recorder.EncoderTrack
import com.syvonix.lib.applet.camera.recorder.Mp4Muxer
import com.syvonix.lib.applet.camera.recorder.RecordSessionLock
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File

/**
 * The video side of a recording: the camera's preview frames (NV21, handed in through [offerFrame]) through the
 * device's H.264 encoder (YUV 4:2:0 in byte buffers, planar or semi-planar, scaled by nearest pixel) into the
 * muxer. Its config comes from the codec's capabilities.
 */
class VideoEncoder(private val lock: RecordSessionLock) {

    interface VideoCapabilityCallback {
        fun createConfig(capabilities: MediaCodecInfo.VideoCapabilities): VideoConfig2
    }

    private var codec: MediaCodec? = null
    private var config: VideoConfig2? = null
    private var planar = true
    private var muxer: Mp4Muxer? = null
    private var output: EncoderTrack? = null
    private var startNanos = 0L

    /** Finds the H.264 encoder, asks [callback] for a config within its capabilities and sets the encoder up; no encoder, no callback. */
    fun setCapabilityCallback(callback: VideoCapabilityCallback) {
        try {
            val info = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .first { it.isEncoder && it.supportedTypes.any { type -> type.equals(MIME, true) } }
            val capabilities = info.getCapabilitiesForType(MIME)
            val config = callback.createConfig(capabilities.videoCapabilities)
            // planar (I420) unless the encoder takes only the semi-planar (NV12) arrangement
            val formats = capabilities.colorFormats
            planar = CodecCapabilities.COLOR_FormatYUV420Planar in formats || CodecCapabilities.COLOR_FormatYUV420SemiPlanar !in formats
            val format = MediaFormat.createVideoFormat(MIME, config.width, config.height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, if (planar) CodecCapabilities.COLOR_FormatYUV420Planar else CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameInterval)
            }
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
            FLog.w(TAG, "no video encoder: $e")
        }
    }

    /** Starts taking frames; [function] is told the file being written. */
    fun start(muxer: Mp4Muxer, function: (File) -> Unit) {
        val codec = codec ?: return
        codec.start()
        this.muxer = muxer
        output = EncoderTrack(codec)
        startNanos = System.nanoTime()
        running = this
        function(muxer.outputFile)
    }

    @Synchronized
    private fun encode(nv21: ByteArray, width: Int, height: Int) {
        val codec = codec ?: return
        val config = config!!
        try {
            val index = codec.dequeueInputBuffer(0)
            if (index >= 0) {
                val frame = yuv420(nv21, width, height, config.width, config.height, planar)
                codec.getInputBuffer(index)!!.apply { clear(); put(frame) }
                codec.queueInputBuffer(index, 0, frame.size, (System.nanoTime() - startNanos) / 1000, 0)
            }
            output!!.drain(muxer!!, lock)
        } catch (e: Exception) {
            FLog.w(TAG, "frame not encoded: $e")
        }
    }

    /** Ends the video; [function] gets the last frame's time (us), 0 when none was written. */
    @Synchronized
    fun stop(function: (Long) -> Unit) {
        if (running === this) running = null
        val codec = codec
        val output = output
        this.codec = null
        if (codec != null && output != null) {
            try {
                var tries = 0
                var index = -1
                while (index < 0 && ++tries < 100) index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) codec.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNanos) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                while (!output.drain(muxer!!, lock, TIMEOUT_US) && ++tries < 200) Unit
                codec.stop()
            } catch (e: Exception) {
                FLog.w(TAG, "video end failed: $e")
            }
        }
        codec?.release()
        function(output?.lastTimeUs ?: 0L)
    }

    companion object {
        private const val TAG = "VideoEncoder"
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val TIMEOUT_US = 10_000L

        /** The encoder of the recording that runs; the camera hands it its preview frames. */
        @Volatile
        private var running: VideoEncoder? = null

        fun offerFrame(nv21: ByteArray, width: Int, height: Int) {
            running?.encode(nv21, width, height)
        }

        /** An NV21 frame as YUV 4:2:0 of [outWidth] x [outHeight], planar (I420) or semi-planar (NV12). */
        private fun yuv420(nv21: ByteArray, width: Int, height: Int, outWidth: Int, outHeight: Int, planar: Boolean): ByteArray {
            val luma = outWidth * outHeight
            val out = ByteArray(luma * 3 / 2)
            for (y in 0 until outHeight) {
                val row = (y * height / outHeight) * width
                for (x in 0 until outWidth) out[y * outWidth + x] = nv21[row + x * width / outWidth]
            }
            for (y in 0 until outHeight / 2) {
                val row = width * height + (y * height / outHeight) * width
                for (x in 0 until outWidth / 2) {
                    val at = row + (x * width / outWidth) * 2
                    val i = y * (outWidth / 2) + x
                    if (planar) {
                        out[luma + i] = nv21[at + 1]
                        out[luma + luma / 4 + i] = nv21[at]
                    } else {
                        out[luma + 2 * i] = nv21[at + 1]
                        out[luma + 2 * i + 1] = nv21[at]
                    }
                }
            }
            return out
        }
    }
}

/** What the AVC encoder is set up with. */
class VideoConfig2(val width: Int, val height: Int, val bitrate: Int, val frameRate: Int, val iFrameInterval: Int)
