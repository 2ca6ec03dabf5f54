/*
 * Copies the compressed samples of one track from a MediaExtractor into a MediaMuxer track without
 * decoding, keeping only samples inside a start/end window and shifting timestamps so the output
 * starts at a given offset. Samples are read into one direct buffer sized from the format and
 * written unchanged. The class also builds the two-byte csd-0 codec-specific data from object
 * type, sample rate and channel count, and reads bitrate and max input size with fixed fallbacks.
 */
package com.syvonix.lib.applet.media.compress;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.syvonix.lib.applet.modules.log.FLog;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class AudioTrimmer {

    // sampling frequency index for each supported sample rate
    private static final Map<Integer, Integer> SAMPLE_RATE_INDEX = new HashMap<>();

    static {
        // Rates missing from this map fall back to index 4 in setAudioCodecSpecificData.
        SAMPLE_RATE_INDEX.put(96000, 0);
        SAMPLE_RATE_INDEX.put(88200, 1);
        SAMPLE_RATE_INDEX.put(64000, 2);
        SAMPLE_RATE_INDEX.put(48000, 3);
        SAMPLE_RATE_INDEX.put(44100, 4);
        SAMPLE_RATE_INDEX.put(32000, 5);
        SAMPLE_RATE_INDEX.put(24000, 6);
        SAMPLE_RATE_INDEX.put(22050, 7);
        SAMPLE_RATE_INDEX.put(16000, 8);
        SAMPLE_RATE_INDEX.put(12000, 9);
        SAMPLE_RATE_INDEX.put(11025, 10);
        SAMPLE_RATE_INDEX.put(8000, 11);
        SAMPLE_RATE_INDEX.put(7350, 12);
    }

    /**
     * Same as the full overload with a time offset of zero.
     */
    public static long writeTrimmedAudio(MediaExtractor audioExtractor,
                                          MediaMuxer muxer,
                                          int audioTrackMuxerTrackIndex,
                                          Integer startTimeUs,
                                          Integer endTimeUs,
                                          CompressListener listener) {
        return writeTrimmedAudio(audioExtractor, muxer, audioTrackMuxerTrackIndex, startTimeUs, endTimeUs, 0L, listener);
    }

    public static long writeTrimmedAudio(MediaExtractor audioExtractor,
                                         MediaMuxer muxer,
                                         int audioTrackMuxerTrackIndex,
                                         Integer startTimeUs,
                                         Integer endTimeUs,
                                         long timeOffset,
                                         CompressListener listener) {
        int audioExtractorTrackIndex = MediaTrackUtils.findTrackIndex(audioExtractor, true);

        // Selecting the track makes the later getSampleTime, readSampleData and advance calls work
        // on it.
        audioExtractor.selectTrack(audioExtractorTrackIndex);

        if (startTimeUs == null) startTimeUs = 0;
        // A null start means trimming from the beginning; seeking to the closest sync sample can
        // land before the start, which is why earlier samples are skipped below.
        audioExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        MediaFormat format = audioExtractor.getTrackFormat(audioExtractorTrackIndex);
        // The duration is used only for progress when there is no end time.
        long duration = format.getLong(MediaFormat.KEY_DURATION);
        ByteBuffer buffer = ByteBuffer.allocateDirect(getMaxInputSize(format));
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // Holds the timestamp of the last written sample; if nothing is written, the offset itself
        // is returned.
        long presentationTimeUs = timeOffset;

        while ((audioExtractor.getSampleTime()) != -1) {
            long time = audioExtractor.getSampleTime();
            if (time < startTimeUs) {
                audioExtractor.advance();
                continue;
            }

            // The end is inclusive: a sample exactly at endTimeUs is still written.
            if (endTimeUs != null && time > endTimeUs)
                break;

            if (listener != null) {
                float currentTime = time - startTimeUs;
                // Example: start 1,000,000, end 3,000,000, sample at 2,000,000 gives 1,000,000 /
                // 2,000,000 = 0.5; the value is clamped to 0..1 before reporting.
                float totalTime = (float) (endTimeUs == null ? duration : endTimeUs - startTimeUs);
                float progress = currentTime / totalTime;
                listener.onProgress(progress < 0 ? 0 : progress > 1 ? 1 : progress);
            }

            // Rebases the timestamp: with start 1,000,000 and offset 500,000, a sample at
            // 1,200,000 is written at 700,000.
            bufferInfo.presentationTimeUs = time - startTimeUs + timeOffset;
            bufferInfo.flags = audioExtractor.getSampleFlags();
            bufferInfo.size = audioExtractor.readSampleData(buffer, 0);
            // A negative size means no sample could be read, so copying stops.
            if (bufferInfo.size < 0) {
                break;
            }

            FLog.d(AudioTrimmer.class.getSimpleName(), "writeAudioSampleData,time:"
                + bufferInfo.presentationTimeUs / 1000f);

            muxer.writeSampleData(audioTrackMuxerTrackIndex, buffer, bufferInfo);
            // The returned last timestamp can serve as the offset for a following segment.
            presentationTimeUs = bufferInfo.presentationTimeUs;
            audioExtractor.advance();
        }
        return presentationTimeUs;
    }

    /**
     * Layout: object type in the top five bits of byte 0, the four-bit rate index split over the
     * low three bits of byte 0 and the top bit of byte 1, and the channel count from bit 3 of byte
     * 1. Example: type 2, 44100 Hz (index 4), 2 channels gives byte 0 = 16 | 2 = 0x12 and byte 1 =
     * 0 | 16 = 0x10.
     */
    public static void setAudioCodecSpecificData(MediaFormat format, int audioCodecObjectType, int sampleRate, int channels) {
        // two bytes: object type, sample rate index and channel count
        int sampleRateIndex = SAMPLE_RATE_INDEX.containsKey(sampleRate) ? SAMPLE_RATE_INDEX.get(sampleRate) : 4;
        // Absolute puts do not move the position, so it stays 0 and both bytes are readable by the
        // format.
        ByteBuffer csd = ByteBuffer.allocate(2);
        csd.put(0, (byte) (audioCodecObjectType << 3 | sampleRateIndex >> 1));
        csd.put(1, (byte) ((sampleRateIndex & 0x01) << 7 | channels << 3));
        format.setByteBuffer("csd-0", csd);
    }

    public static int getBitrate(MediaFormat format) {
        // Falls back to 192000 when the format has no bitrate.
        return format.containsKey(MediaFormat.KEY_BIT_RATE) ?
            format.getInteger(MediaFormat.KEY_BIT_RATE) : 192000;
    }

    public static int getMaxInputSize(MediaFormat format) {
        // Falls back to 100000 bytes when the format gives no max input size; the copy buffer is
        // sized from this value.
        return format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ?
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 100000;
    }
}
