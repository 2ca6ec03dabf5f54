package com.renlarel.face_sdk;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

/**
 * A recording of the colour-flash screen's Camera1 (TextureView) path: frames given to process()
 * are encoded into an MP4 in the temp folder, named after the session's token.
 */
public class FrameProcessor {
    public final FmpColorfulActivity activity;
    public Mp4Recorder recorder;
    public String outputPath;

    public FrameProcessor(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    public void init(int width, int height) {
        try {
            recorder = new Mp4Recorder(activity, activity.bizToken);
            new AvcVideoEncoder(recorder, null, width, height).prepare();
            recorder.start();
            outputPath = recorder.outputPath;
        } catch (Throwable e) {
            e.printStackTrace();
            recorder = null;
        }
    }

    public void process(byte[] frame) {
        if (recorder != null) {
            recorder.queueSample(frame);
        }
    }

    public void stop() {
        try {
            if (recorder != null) {
                recorder.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
