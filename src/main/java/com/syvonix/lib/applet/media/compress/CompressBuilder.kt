/*
 * Builds and runs a video compression configured through chained setters and then compress.
 * compress opens the source with one extractor for the picture and a second for audio, decodes the
 * picture track, scales each decoded frame on the CPU into the encoder's YUV layout and feeds it
 * to an H.264 encoder whose output goes to a MediaMuxer. The muxer starts only once the encoder
 * reports its output format, when the audio track is added too; the audio samples are handed to
 * AudioTrimmer after the video loop ends. A failure deletes the output file, and the codecs,
 * extractors and muxer are released in finally.
 */
package com.syvonix.lib.applet.media.compress

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import java.nio.ByteBuffer

/**
 * A video compression: the picture is decoded and re-encoded to H.264 at the size and bit rate
 * asked (MediaCodec; frames pass as YUV 4:2:0 in byte buffers, scaled by nearest pixel), the audio
 * track is copied as it is (AudioTrimmer), both into an MP4 file.
 */
class CompressBuilder private constructor(private val context: Context) {
    private var input: String? = null
    private var output: String? = null
    /**
     * Multiplies the source bit rate, or the estimate, when no bitrate is given; 1 keeps it
     * unchanged.
     */
    private var quality = 1f
    /**
     * Width, height and bitrate of 0 mean not asked for: outputSize and compress then fall back to
     * the source's values.
     */
    private var width = 0
    private var height = 0
    private var bitrate = 0
    private var scale = 1f
    private var maxFrameRate = 0
    private var overwrite = false
    private var listener: CompressListener? = null

    fun input(path: String) = apply { input = path }

    fun output(path: String) = apply { output = path }

    fun quality(quality: Float) = apply { this.quality = quality }

    fun width(width: Int) = apply { this.width = width }

    fun height(height: Int) = apply { this.height = height }

    fun bitrate(bitrate: Int) = apply { this.bitrate = bitrate }

    /** The source's size times [scale], when no size is asked. */
    fun scale(scale: Float) = apply { this.scale = scale }

    /** At most [rate] frames a second (0: the source's); frames closer together are dropped. */
    fun frameRate(rate: Int) = apply { maxFrameRate = rate }

    fun overwrite(overwrite: Boolean) = apply { this.overwrite = overwrite }

    fun listener(listener: CompressListener?) = apply { this.listener = listener }

    /** Runs the compression (blocking); false when the source has no picture or a codec fails. */
    fun compress(): Boolean {
        val src = input ?: return false
        val dst = output ?: return false
        // An existing output is left alone and nothing is written unless overwrite is set.
        if (File(dst).exists() && !overwrite) return false
        val extractor = MediaExtractor()
        val audio = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        return try {
            extractor.setDataSource(src)
            val track = MediaTrackUtils.findTrackIndex(extractor, false)
            // A negative index means no picture track; returning inside try still runs finally,
            // which releases both extractors.
            if (track < 0) return false
            extractor.selectTrack(track)
            val source = extractor.getTrackFormat(track)
            val srcWidth = source.getInteger(MediaFormat.KEY_WIDTH)
            val srcHeight = source.getInteger(MediaFormat.KEY_HEIGHT)
            val (outWidth, outHeight) = outputSize(srcWidth, srcHeight)
            // With a source rate of 30 and frameRate(24), 24 lies in 1 until 30 and is used;
            // frameRate(60) or 0 keeps 30, and a source with no rate counts as 30.
            val frameRate = source.intOr(MediaFormat.KEY_FRAME_RATE, 30).let { if (maxFrameRate in 1 until it) maxFrameRate else it }
            decoder = MediaCodec.createDecoderByType(source.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(source, null, null, 0)
            decoder.start()
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // planar (I420) unless the encoder takes only the semi-planar (NV12) arrangement
            val formats = runCatching { encoder.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats }.getOrNull()
            val outPlanar = formats == null || CodecCapabilities.COLOR_FormatYUV420Planar in formats ||
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar !in formats
            val target = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, if (outPlanar) CodecCapabilities.COLOR_FormatYUV420Planar else CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                // With no bitrate asked and none in the source, 1280x720 at 30 fps gives
                // 1280*720*30/5 = 5,529,600, which is then multiplied by quality.
                setInteger(MediaFormat.KEY_BIT_RATE, if (bitrate > 0) bitrate else
                    (source.intOr(MediaFormat.KEY_BIT_RATE, outWidth * outHeight * frameRate / 5) * quality).toInt())
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                // One key frame each second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            encoder.configure(target, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            muxer = MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            audio.setDataSource(src)
            // The picture track's duration in microseconds, used only for progress; 0 turns
            // progress reports off.
            val duration = if (source.containsKey(MediaFormat.KEY_DURATION)) source.getLong(MediaFormat.KEY_DURATION) else 0L
            // The first Layout assumes a tightly packed planar frame of the source size until the
            // decoder reports its real output format.
            transcode(extractor, decoder, encoder, muxer, audio, Layout(srcWidth, srcHeight, srcWidth, srcHeight, true), outWidth, outHeight, outPlanar, duration)
            muxer.stop()
            true
        } catch (e: Exception) {
            FLog.e(TAG, "compress $src failed: $e")
            // a failed compression leaves no output
            runCatching { muxer?.release() }
            // Nulling muxer keeps the finally from releasing it a second time.
            muxer = null
            File(dst).delete()
            false
        } finally {
            // stop is wrapped so that a codec left unstarted by an earlier failure is still
            // released.
            decoder?.run { runCatching { stop() }; release() }
            encoder?.run { runCatching { stop() }; release() }
            runCatching { muxer?.release() }
            extractor.release()
            audio.release()
        }
    }

    /** The output size: the one asked (one side only: the other by the source's aspect), else the source's; even. */
    private fun outputSize(srcWidth: Int, srcHeight: Int): Pair<Int, Int> {
        val (w, h) = when {
            width > 0 && height > 0 -> width to height
            width > 0 -> width to width * srcHeight / srcWidth
            height > 0 -> height * srcWidth / srcHeight to height
            else -> (srcWidth * scale).toInt() to (srcHeight * scale).toInt()
        }
        // Clearing the lowest bit rounds down to even, as 4:2:0 chroma needs, and the floor of 2
        // keeps a tiny scale from giving 0; a 1920x1080 source with only width 720 gives 720 x
        // 405, which becomes 720 x 404.
        return (w and 1.inv()).coerceAtLeast(2) to (h and 1.inv()).coerceAtLeast(2)
    }

    private fun transcode(
        extractor: MediaExtractor, decoder: MediaCodec, encoder: MediaCodec, muxer: MediaMuxer, audio: MediaExtractor,
        source: Layout, outWidth: Int, outHeight: Int, outPlanar: Boolean, duration: Long
    ) {
        // A negative index leaves the output without audio.
        val audioIndex = MediaTrackUtils.findTrackIndex(audio, true)
        val decoded = MediaCodec.BufferInfo()
        val encoded = MediaCodec.BufferInfo()
        var layout = source
        var inputDone = false
        var decodeDone = false
        var encodeDone = false
        // videoTrack stays -1 until the muxer starts; any sample drained before that is dropped by
        // the check in drainEncoder.
        var videoTrack = -1
        var audioTrack = -1
        // The earliest time at which the next frame may be kept under a frame-rate cap.
        var nextFrameUs = 0L

        // One dequeue of encoder output per call with a 10 ms wait; the format-change signal comes
        // before any real sample and is where both tracks are added and the muxer started, since
        // MediaMuxer takes no tracks after start.
        fun drainEncoder() {
            val index = encoder.dequeueOutputBuffer(encoded, TIMEOUT_US)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                videoTrack = muxer.addTrack(encoder.outputFormat)
                if (audioIndex >= 0) audioTrack = muxer.addTrack(audio.getTrackFormat(audioIndex))
                muxer.start()
            } else if (index >= 0) {
                // Codec config buffers are skipped, since the muxer already has them through the
                // encoder's output format.
                if (encoded.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && encoded.size > 0 && videoTrack >= 0) {
                    muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(index)!!, encoded)
                }
                if (encoded.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) encodeDone = true
                encoder.releaseOutputBuffer(index, false)
            }
        }

        // a frame (null: the end) to the encoder, draining it while it has no room
        fun feed(frame: ByteArray?, timeUs: Long) {
            while (true) {
                val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                if (index < 0) {
                    // Draining takes output and so frees input buffers, letting the wait for one
                    // end.
                    drainEncoder()
                    continue
                }
                if (frame == null) {
                    encoder.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                } else {
                    encoder.getInputBuffer(index)!!.apply { clear(); put(frame) }
                    encoder.queueInputBuffer(index, 0, frame.size, timeUs, 0)
                }
                return
            }
        }

        // Each pass moves at most one sample into the decoder, one frame out of it and one buffer
        // out of the encoder, until the encoder signals end of stream.
        while (!encodeDone) {
            if (!inputDone) {
                val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                    // readSampleData returns a negative size at the end of the track; an empty
                    // end-of-stream buffer then tells the decoder no more input follows.
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            if (!decodeDone) {
                val index = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's real stride, slice height and color layout replace the assumed
                    // ones, while width and height stay the source's.
                    layout = Layout.of(decoder.outputFormat, source)
                } else if (index >= 0) {
                    val time = decoded.presentationTimeUs
                    val end = decoded.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // Scaling copies the pixels out of the buffer before it goes back to the
                    // decoder.
                    val frame = if (decoded.size > 0) layout.scale(decoder.getOutputBuffer(index)!!, decoded.offset, outWidth, outHeight, outPlanar) else null
                    decoder.releaseOutputBuffer(index, false)
                    // With maxFrameRate 15 on a 30 fps source, the frame at 0 is kept and
                    // nextFrameUs becomes 66,666; the frame at 33,333 is dropped and the one at
                    // 66,667 kept, with the next threshold at 133,332. maxOf keeps the threshold
                    // from lagging behind after a gap, and with no cap the floor of 1 avoids
                    // dividing by zero.
                    if (frame != null && (maxFrameRate <= 0 || time >= nextFrameUs)) {
                        nextFrameUs = maxOf(nextFrameUs + 1_000_000L / maxFrameRate.coerceAtLeast(1), time)
                        feed(frame, time)
                        // Progress is the frame time over the track's duration, clamped to 0..1.
                        if (duration > 0) listener?.onProgress((time.toFloat() / duration).coerceIn(0f, 1f))
                    }
                    if (end) {
                        // End of stream reaches the encoder even when the last decoded buffer held
                        // no picture.
                        feed(null, time)
                        decodeDone = true
                    }
                }
            }
            drainEncoder()
        }
        // Audio is appended only after all video is written, and only if its track was added when
        // the muxer started.
        if (audioTrack >= 0) {
            AudioTrimmer.writeTrimmedAudio(audio, muxer, audioTrack, 0, null, null)
        }
    }

    /** Where a decoded frame's planes lie: its size, row stride and plane height, planar (I420) or semi-planar (NV12). */
    private class Layout(val width: Int, val height: Int, val stride: Int, val slice: Int, val planar: Boolean) {

        /** The frame at [outWidth] x [outHeight] (nearest pixel), planar or semi-planar. */
        fun scale(frame: ByteBuffer, offset: Int, outWidth: Int, outHeight: Int, outPlanar: Boolean): ByteArray {
            // The output holds w*h*3/2 bytes: for 640x360 that is 230,400 luma bytes followed by
            // 115,200 chroma bytes.
            val out = ByteArray(outWidth * outHeight * 3 / 2)
            for (y in 0 until outHeight) {
                // Nearest pixel: output row y reads source row y*height/outHeight, so scaling 1080
                // rows down to 360 reads every third row.
                val row = offset + (y * height / outHeight) * stride
                for (x in 0 until outWidth) out[y * outWidth + x] = frame.get(row + x * width / outWidth)
            }
            // Chroma starts after stride*slice luma bytes. In planar input, U and V are separate
            // planes with half the stride and V begins slice/2 rows after U; in semi-planar input,
            // U and V interleave at full stride with V one byte after U, so samples lie 2 bytes
            // apart.
            val uBase = offset + stride * slice
            val chromaStride = if (planar) stride / 2 else stride
            val vBase = if (planar) uBase + chromaStride * (slice / 2) else uBase + 1
            val step = if (planar) 1 else 2
            val luma = outWidth * outHeight
            val quarter = luma / 4
            for (y in 0 until outHeight / 2) {
                val row = (y * height / outHeight) * chromaStride
                for (x in 0 until outWidth / 2) {
                    val at = row + (x * width / outWidth) * step
                    val i = y * (outWidth / 2) + x
                    // I420 output puts all U bytes and then all V bytes, each a quarter of the
                    // luma size; NV12 output interleaves U,V pairs.
                    if (outPlanar) {
                        out[luma + i] = frame.get(uBase + at)
                        out[luma + quarter + i] = frame.get(vBase + at)
                    } else {
                        out[luma + 2 * i] = frame.get(uBase + at)
                        out[luma + 2 * i + 1] = frame.get(vBase + at)
                    }
                }
            }
            return out
        }

        companion object {
            /**
             * Stride and slice height are never taken below the frame size, and any color format
             * other than semi-planar is read as planar.
             */
            fun of(format: MediaFormat, source: Layout) = Layout(
                source.width, source.height,
                format.intOr(MediaFormat.KEY_STRIDE, source.width).coerceAtLeast(source.width),
                format.intOr(MediaFormat.KEY_SLICE_HEIGHT, source.height).coerceAtLeast(source.height),
                format.intOr(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Planar) != CodecCapabilities.COLOR_FormatYUV420SemiPlanar
            )
        }
    }

    companion object {
        private const val TAG = "CompressBuilder"
        private const val TIMEOUT_US = 10_000L

        fun create(context: Context) = CompressBuilder(context)

        private fun MediaFormat.intOr(key: String, default: Int) = if (containsKey(key)) getInteger(key) else default
    }
}
