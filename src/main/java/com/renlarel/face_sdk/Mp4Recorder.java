/*
 * Records an MPEG-4 file into a .tempfiles folder under the app's internal files directory,
 * through a MediaMuxer fed by a video encoder and an optional audio encoder. The constructor
 * chooses the output path and opens the muxer. addVideoEncoder registers the video encoder and
 * sets trackCount. start and stop pass through to whichever encoders are set. queueSample hands
 * raw frames to the video encoder's queue under that encoder's lock.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.media.MediaMuxer;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import lombok.SneakyThrows;

public class Mp4Recorder {
    /**
     * Formats the names used when no name is given, as year-month-day-hour-minute-second.
     */
    public static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
    public String outputPath;
    public int trackCount;
    public final MediaMuxer muxer;
    public int startedTracks;
    public boolean muxerStarted;
    @SuppressWarnings("unused")
    public MediaEncoder videoEncoder, audioEncoder;

    @SneakyThrows
    public Mp4Recorder(final Context context, final String name) {
        // 这里可能抛出IOException
        try {
            // createOutputFile returns null when the folder cannot be written, so toString throws
            // a NullPointerException here; it is logged and rethrown.
            outputPath = createOutputFile(context, name, "").toString();
        } catch (final NullPointerException e) {
            android.util.Log.e("Mp4Recorder", "This app has no permission of writing external storage");
            throw e;
        }
        // The MediaMuxer constructor can throw IOException, and SneakyThrows lets that escape
        // without a throws clause.
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        startedTracks = 0;
        trackCount = 0;
        muxerStarted = false;
    }

    public static final File createOutputFile(final Context context, final String name, final String ext) {
        File dir = context.getFilesDir();
        dir = new File(dir, ".tempfiles");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String filename = name;
        if (TextUtils.isEmpty(name)) {
            final Calendar now = new GregorianCalendar();
            filename = FILE_NAME_FORMAT.format(now.getTime());
        }

        final File f = new File(dir, filename + ext);
        // Any file already at that path is deleted, so the new recording replaces it.
        if (f.exists()) {
            f.delete();
        }

        // The writability check uses the folder, not the file, and failure gives null rather than
        // an exception.
        if (dir.canWrite()) {
            return f;
        }

        return null;
    }

    public void start() {
        if (videoEncoder != null) {
            videoEncoder.start();
        }
        if (audioEncoder != null) {
            audioEncoder.start();
        }
    }

    /**
     * Afterwards both encoder slots are null, so start, stop and queueSample do nothing until a
     * new encoder is added.
     */
    public void release() {
        if (videoEncoder != null) {
            videoEncoder.release();
        }
        videoEncoder = null;

        if (audioEncoder != null) {
            audioEncoder.release();
        }
        audioEncoder = null;
    }

    public void addVideoEncoder(MediaEncoder videoEncoder) {
        // Only an AvcVideoEncoder is accepted; a second one is refused, and the first stays.
        if (videoEncoder instanceof AvcVideoEncoder) {
            if (this.videoEncoder == null) {
                this.videoEncoder = videoEncoder;
                // One video track, plus one if an audio encoder is already set: 2 with audio, 1
                // without.
                trackCount = 1 + (audioEncoder ==  null ? 0 : 1);
            } else {
                throw new IllegalArgumentException("Video encoder already added.");
            }
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
    }

    public void queueSample(byte[] data) {
        if (videoEncoder != null) {
            synchronized (videoEncoder.lock) {
                // Frames that arrive before the encoder is running, or after it has stopped, are
                // dropped.
                if (!videoEncoder.running || videoEncoder.stopped)
                    return;
                videoEncoder.sampleQueue.add(data);
                videoEncoder.pendingCount++;
                // Wakes any thread waiting on the encoder's lock so it can take the new sample;
                // pendingCount is raised in the same locked step as the add.
                videoEncoder.lock.notifyAll();
            }
        }
    }

    /**
     * The video encoder is stopped before the audio one.
     */
    public void stop() throws IOException {
        if (videoEncoder != null) {
            videoEncoder.stop();
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
    }
}
