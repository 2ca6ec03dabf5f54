/*
 * Turns the recorder's 16-bit PCM blocks into one of four file formats through a common writer.
 * open() truncates the file and picks a subclass from the config's format, closing the file again
 * if that subclass's setup throws. The caller then makes any number of write() calls and one
 * close(). close() runs the subclass's finish() first, which may seek back or flush an encoder,
 * and always closes the file afterwards. PcmWriter writes bytes straight through, Mp3Writer passes
 * them to the Java port of LAME, and AacWriter feeds a MediaCodec and frames each output buffer
 * with an ADTS header.
 */
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.LameGlobalFlags
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Writes the recorder's 16-bit PCM blocks into its file, in the file's format; closing ends the file. */
internal abstract class AudioFileWriter(protected val out: RandomAccessFile) : Closeable {
    /**
     * [length] bytes from the start of [pcm] are valid; the rest of the array is stale data from
     * earlier reads.
     */
    abstract fun write(pcm: ByteArray, length: Int)

    /** Ends the format's data; its resources go. */
    protected open fun finish() {}

    override fun close() {
        try {
            // The finally clause closes the file even when finish() throws, so a failed encoder
            // flush does not leave the handle open.
            finish()
        } finally {
            out.close()
        }
    }

    companion object {
        /** [file], emptied, with the writer of [config]'s format; an IOException when the device can't encode it. */
        fun open(config: RecordConfig, file: File): AudioFileWriter {
            // Truncating to zero keeps the tail of an older, longer file from surviving past the
            // new data.
            val out = RandomAccessFile(file, "rw").apply { setLength(0) }
            return try {
                when (config.format) {
                    RecordConfig.Format.MP3 -> Mp3Writer(out, config)
                    RecordConfig.Format.AAC -> AacWriter(out, config)
                    else -> PcmWriter(out, config, config.format == RecordConfig.Format.WAV)
                }
            } catch (e: Exception) {
                // Mp3Writer and AacWriter throw IOException from their constructors when the
                // settings are refused; the file is closed before the exception goes on.
                out.close()
                throw e
            }
        }
    }
}

/** The PCM as it is, or in a WAV container (its header written once the size is known). */
private class PcmWriter(out: RandomAccessFile, private val config: RecordConfig, private val wav: Boolean) :
    AudioFileWriter(out) {
    /**
     * Counts data bytes only; the header is not included.
     */
    private var size = 0L

    init {
        // Reserves the 44 header bytes as zeros. finish() overwrites them once the data size is
        // known.
        if (wav) out.write(ByteArray(44))
    }

    override fun write(pcm: ByteArray, length: Int) {
        out.write(pcm, 0, length)
        size += length
    }

    override fun finish() {
        if (!wav) return
        val channels = config.channelCount
        // RandomAccessFile writes integers big-endian and WAV wants little-endian, hence every
        // reverseBytes. The RIFF size is data plus the 36 header bytes after that field; format 1
        // is integer PCM. At 16000 Hz mono the byte rate is 16000*1*2 = 32000 and the block align
        // is 2.
        out.seek(0)
        out.writeBytes("RIFF")
        out.writeInt(Integer.reverseBytes((size + 36).toInt()))
        out.writeBytes("WAVEfmt ")
        out.writeInt(Integer.reverseBytes(16))
        out.writeShort(java.lang.Short.reverseBytes(1).toInt())
        out.writeShort(java.lang.Short.reverseBytes(channels.toShort()).toInt())
        out.writeInt(Integer.reverseBytes(config.sampleRate))
        out.writeInt(Integer.reverseBytes(config.sampleRate * channels * 2))
        out.writeShort(java.lang.Short.reverseBytes((channels * 2).toShort()).toInt())
        out.writeShort(java.lang.Short.reverseBytes(16).toInt())
        out.writeBytes("data")
        out.writeInt(Integer.reverseBytes(size.toInt()))
    }
}

/**
 * MPEG audio layer III frames, from LAME's Java port. Its modules are joined as the library's own
 * LameEncoder joins them; that class takes javax.sound formats, which Android lacks.
 */
private class Mp3Writer(out: RandomAccessFile, config: RecordConfig) : AudioFileWriter(out) {
    private val lame = Lame()
    private val flags: LameGlobalFlags
    private val channels = config.channelCount

    /**
     * The LAME modules must be wired to each other before lame_init; lame_init_params then checks
     * the rate and channel count and returns a negative code on refusal.
     */
    init {
        val ga = GainAnalysis()
        val bs = BitStream()
        val presets = Presets()
        val qupvt = QuantizePVT()
        val quantize = Quantize()
        val vbr = VBRTag()
        val version = Version()
        val id3 = ID3Tag()
        val reservoir = Reservoir()
        val takehiro = Takehiro()
        val mpg = MPGLib()
        val common = Common()
        val decoder = Interface()
        lame.setModules(ga, bs, presets, qupvt, quantize, vbr, version, id3, mpg)
        bs.setModules(ga, mpg, version, vbr)
        id3.setModules(bs, version)
        presets.setModules(lame)
        quantize.setModules(bs, reservoir, qupvt, takehiro)
        qupvt.setModules(takehiro, reservoir, lame.enc.psy)
        reservoir.setModules(bs)
        takehiro.setModules(qupvt)
        vbr.setModules(lame, bs, version)
        mpg.setModules(decoder, common)
        decoder.setModules(vbr, common)
        flags = lame.lame_init()
        flags.num_channels = channels
        flags.in_samplerate = config.sampleRate
        // No ID3 tag is written, so the file holds bare MP3 frames.
        flags.write_id3tag_automatic = false
        val result = lame.lame_init_params(flags)
        if (result < 0) throw IOException("MP3 takes no ${config.sampleRate} Hz in $channels channels ($result)")
    }

    override fun write(pcm: ByteArray, length: Int) {
        // Interleaved 16-bit samples: 3200 bytes of stereo give 800 sample pairs.
        val samples = length / 2 / channels
        val left = IntArray(samples)
        val right = IntArray(samples)
        for (i in 0 until samples) {
            for (c in 0 until channels) {
                val at = (i * channels + c) * 2
                // the 16-bit sample in the upper half of an int, as the encoder takes it
                val sample = (pcm[at].toInt() and 0xFF shl 16) or (pcm[at + 1].toInt() shl 24)
                if (c == 0) left[i] = sample
                // Mono input fills both arrays with the same sample.
                if (c == 1 || channels == 1) right[i] = sample
            }
        }
        // Room for the encoder's output: the sample count plus a quarter, plus a fixed 7200 bytes.
        // For 1600 samples that is 2000 + 7200 = 9200 bytes.
        val mp3 = ByteArray(samples * 5 / 4 + 7200)
        val written = lame.lame_encode_buffer_int(flags, left, right, samples, mp3, 0, mp3.size)
        if (written < 0) throw IOException("the MP3 encoder failed ($written)")
        out.write(mp3, 0, written)
    }

    override fun finish() {
        val mp3 = ByteArray(7200)
        // Flushes the samples the encoder still holds into final frames, then frees the encoder.
        val written = lame.lame_encode_flush(flags, mp3, 0, mp3.size)
        if (written > 0) out.write(mp3, 0, written)
        lame.lame_close(flags)
    }
}

/** AAC-LC from the device's encoder (MediaCodec), each frame with its ADTS header. */
private class AacWriter(out: RandomAccessFile, config: RecordConfig) : AudioFileWriter(out) {
    private val channels = config.channelCount
    private val sampleRate = config.sampleRate
    /**
     * The position in ADTS_RATES is the header's 4-bit sampling-frequency index; -1 means the rate
     * cannot be signalled.
     */
    private val rateIndex = ADTS_RATES.indexOf(sampleRate)
    private val codec: MediaCodec
    private val info = MediaCodec.BufferInfo()
    private var bytes = 0L

    init {
        if (rateIndex < 0) throw IOException("AAC takes no sample rate of $sampleRate Hz")
        val encoder = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { it.isEncoder && it.supportedTypes.any { type -> type.equals(MIME, true) } }
            ?: throw IOException("no AAC encoder on this device")
        val format = MediaFormat.createAudioFormat(MIME, sampleRate, channels).apply {
            // Asks for 64 kbit/s, clamped into the range the first matching encoder reports.
            setInteger(MediaFormat.KEY_BIT_RATE, encoder.getCapabilitiesForType(MIME).audioCapabilities.bitrateRange.clamp(64_000))
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        }
        codec = MediaCodec.createEncoderByType(MIME)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
    }

    /** The time of the next sample: the audio before it. */
    private fun timeUs() = bytes * 1_000_000L / (2L * channels * sampleRate)

    override fun write(pcm: ByteArray, length: Int) {
        var offset = 0
        while (offset < length) {
            // Waits up to 10 ms for an input buffer. The block may be split over several buffers
            // when one is smaller than what is left.
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                val buffer = codec.getInputBuffer(index)!!.apply { clear() }
                val size = minOf(buffer.remaining(), length - offset)
                buffer.put(pcm, offset, size)
                codec.queueInputBuffer(index, 0, size, timeUs(), 0)
                offset += size
                bytes += size
            }
            // Drains output on each pass, without waiting, so full output buffers cannot stall the
            // encoder's input.
            drain(0)
        }
    }

    override fun finish() {
        try {
            var index = -1
            // Tries for about a second (100 waits of 10 ms) to get a buffer for the end-of-stream
            // flag, draining between tries so a buffer can free up.
            for (i in 0 until 100) {
                index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) break
                drain(0)
            }
            if (index >= 0) codec.queueInputBuffer(index, 0, 0, timeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // Keeps draining until the end-of-stream buffer comes out, for at most 100 waits.
            for (i in 0 until 100) {
                if (drain(TIMEOUT_US)) break
            }
            codec.stop()
        } finally {
            // The codec is released even when stop() or draining throws.
            codec.release()
        }
    }

    /** Writes the frames the encoder has given; true once the stream has ended. */
    private fun drain(timeoutUs: Long): Boolean {
        while (true) {
            val index = codec.dequeueOutputBuffer(info, timeoutUs)
            // Other negative indices (format or buffers changed) carry no data, so the loop just
            // asks again.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return false
            if (index < 0) continue
            val ended = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            // The codec-config buffer is skipped, since each ADTS header already states the
            // profile, rate and channels.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                val frame = ByteArray(info.size)
                codec.getOutputBuffer(index)!!.apply { position(info.offset) }.get(frame)
                out.write(adtsHeader(frame.size))
                out.write(frame)
            }
            // Every dequeued buffer is returned to the codec, including skipped ones, or it would
            // run out.
            codec.releaseOutputBuffer(index, false)
            if (ended) return true
        }
    }

    /** An ADTS header (no CRC) for a frame of [size] bytes: MPEG-4 AAC LC, the rate's index, the channels. */
    private fun adtsHeader(size: Int): ByteArray {
        // The frame-length field counts the 7 header bytes too. For example, 16000 Hz is index 8,
        // so the third byte for mono is 64|32 = 96. A 200-byte frame gives length 207, so byte 5
        // is 207 shr 3 = 25 and byte 6 is (7 shl 5)|0x1F = 255.
        val length = size + 7
        return byteArrayOf(
            0xFF.toByte(), 0xF1.toByte(),
            ((1 shl 6) or (rateIndex shl 2) or (channels shr 2)).toByte(),
            (((channels and 3) shl 6) or (length shr 11)).toByte(),
            (length shr 3).toByte(),
            (((length and 7) shl 5) or 0x1F).toByte(),
            0xFC.toByte()
        )
    }

    companion object {
        private const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val TIMEOUT_US = 10_000L
        private val ADTS_RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
