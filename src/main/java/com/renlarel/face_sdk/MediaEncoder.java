/*
 * Feeds queued raw frames into a MediaCodec on a worker thread and writes the encoded output into
 * the recorder's shared muxer. start() marks the encoder running and launches run() on a new
 * thread. That thread waits on lock for frames in sampleQueue and passes each to encode() and
 * drain(); an empty queue after stop() counts as the end of the stream. Once the end-of-stream
 * buffer comes back out, or a runtime failure occurs, finishCodec() releases the codec, stops the
 * muxer if it was started and reports onReleased. codec must be set before start(), since the
 * thread uses it at once.
 */
package com.renlarel.face_sdk;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * An encoder track of an Mp4Recorder: frames queued by the recorder are fed to the codec on the
 * encoder's own thread, and what the codec gives back is written to the recorder's muxer.
 */
public abstract class MediaEncoder implements Runnable {
    public interface Listener {
        default void onPrepared(MediaEncoder encoder) {
        }

        void onStarted(MediaEncoder encoder);

        /** The encoder was asked to stop: no more frames are taken. */
        void onStopped(MediaEncoder encoder);

        /** The encoder is done: its codec is released (or it never ran). */
        void onReleased(MediaEncoder encoder);
    }

    /**
     * Monitor for sampleQueue, pendingCount and the running, stopped and capturing flags; run()
     * waits on it and stop() notifies it.
     */
    public final Object lock = new Object();
    public final Mp4Recorder muxerWrapper;
    public final Listener listener;
    public final LinkedList<byte[]> sampleQueue = new LinkedList<>();
    public int width;
    public int height;
    public int trackIndex;
    /**
     * Set by drain() when the codec hands back the end-of-stream buffer; after the end of stream,
     * run() keeps draining until this is true.
     */
    public boolean eosReceived;
    public boolean mIsCapturing;
    public MediaCodec codec;
    public int colorFormat;
    public volatile boolean running;
    public volatile boolean stopped;
    public int pendingCount;
    /**
     * Counts every buffer queued, the end-of-stream one included, and fixes each one's timestamp
     * in encode().
     */
    public long frameIndex;

    public MediaEncoder(Mp4Recorder muxerWrapper, Listener listener) {
        this.muxerWrapper = muxerWrapper;
        this.listener = listener;
        // The encoder registers itself with the recorder on construction, before prepare() or
        // start() run.
        muxerWrapper.addVideoEncoder(this);
    }

    public abstract void prepare() throws IOException;

    public void start() {
        synchronized (lock) {
            running = true;
            stopped = false;
            mIsCapturing = true;
        }
        // The flags are set under lock before the thread starts, so run() never sees a stopped
        // flag left over from an earlier session.
        new Thread(this, "MediaEncoder").start();
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    public void stop() {
        boolean ran;
        synchronized (lock) {
            ran = running;
            stopped = true;
            lock.notifyAll();
        }
        if (listener != null) {
            listener.onStopped(this);
            // When the encoder never ran, no thread will reach finishCodec(), so onReleased is
            // reported here right after onStopped.
            if (!ran) {
                listener.onReleased(this);
            }
        }
    }

    public void release() {
        stop();
        synchronized (lock) {
            running = false;
            mIsCapturing = false;
        }
    }

    @Override
    public void run() {
        while (true) {
            byte[] sample;
            synchronized (lock) {
                // Waits until a frame arrives or stop() is called, and a spurious wakeup just
                // rechecks the condition. An interrupt returns from run() directly, so
                // finishCodec() is not reached on that path.
                while (sampleQueue.isEmpty() && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // poll() gives null only on an empty queue, which after the wait means stopped is
                // set; frames queued before stop() are still encoded ahead of the end of stream.
                sample = sampleQueue.poll();
                if (sample != null) {
                    pendingCount--;
                }
            }
            try {
                encode(sample);
                // After the end of the stream, the output is drained until the codec gives it back.
                do {
                    drain();
                } while (sample == null && !eosReceived);
            } catch (RuntimeException e) {
                e.printStackTrace();
                break;
            }
            if (sample == null) {
                break;
            }
        }
        finishCodec();
    }

    /**
     * Queues one frame, or the end of the stream when sample is null. A frame is dropped when no
     * input buffer is free; the end of the stream drains output until one is.
     */
    public void encode(byte[] sample) {
        // Waits up to 10 ms (10000 µs) for a free input buffer.
        int index = codec.dequeueInputBuffer(10000);
        // Only the end-of-stream marker retries: draining output lets the codec free an input
        // buffer, so the marker is never lost, while a frame with no free buffer is simply
        // dropped.
        while (index < 0 && sample == null) {
            drain();
            index = codec.dequeueInputBuffer(10000);
        }
        if (index < 0) {
            return;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        // Timestamps assume 25 frames a second: frame 0 is at 0 µs and frame 3 at 3 * 1000000 / 25
        // = 120000 µs, with the multiply done in long before the divide.
        long presentationUs = frameIndex++ * 1000000L / 25;
        if (sample == null) {
            // An empty buffer flagged as the end of stream; the codec answers with an output
            // buffer that carries the same flag.
            codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return;
        }
        input.clear();
        // A frame larger than the input buffer is cut to what fits.
        int length = Math.min(sample.length, input.remaining());
        input.put(sample, 0, length);
        codec.queueInputBuffer(index, 0, length, presentationUs, 0);
    }

    public void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            // The format change adds this encoder's track and starts the muxer, under the
            // recorder's monitor, which finishCodec() also holds while it stops the muxer.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (muxerWrapper) {
                    trackIndex = muxerWrapper.muxer.addTrack(codec.getOutputFormat());
                    muxerWrapper.muxer.start();
                    muxerWrapper.muxerStarted = true;
                }
                continue;
            }
            // Other negative codes carry no buffer and are skipped.
            if (index < 0) {
                continue;
            }
            ByteBuffer output = codec.getOutputBuffer(index);
            // Codec config data is dropped by zeroing its size, so it is never written as a
            // sample.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                info.size = 0;
            }
            // Output that arrives before the muxer has started is released without being written.
            if (info.size > 0 && muxerWrapper.muxerStarted) {
                muxerWrapper.muxer.writeSampleData(trackIndex, output, info);
            }
            // Every buffer goes back to the codec, written or not, before the end-of-stream check.
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                eosReceived = true;
                return;
            }
        }
    }

    /**
     * Stops and releases the codec (errors are only printed), then stops and releases the muxer if
     * it was started, then clears running and reports onReleased.
     */
    public void finishCodec() {
        try {
            codec.stop();
            codec.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        synchronized (muxerWrapper) {
            if (muxerWrapper.muxerStarted) {
                muxerWrapper.muxer.stop();
                muxerWrapper.muxer.release();
                muxerWrapper.muxerStarted = false;
            }
        }
        running = false;
        if (listener != null) {
            listener.onReleased(this);
        }
    }
}
