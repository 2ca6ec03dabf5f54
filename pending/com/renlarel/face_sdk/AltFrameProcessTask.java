package com.renlarel.face_sdk;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

/**
 * Same flow as FrameProcessTask, but driven by the Alt flags and setFrameReadyAlt.
 */
public class AltFrameProcessTask implements Runnable {
    public final FmpColorfulActivity activity;

    public final byte[] frameData;

    public AltFrameProcessTask(FmpColorfulActivity activity, byte[] frameData) {
        this.activity = activity;
        this.frameData=frameData;
    }

    @Override
    public void run() {
        if(!activity.analysisEnabledAlt)
            return;
        if(activity.isFrameBusy()) {
            if(activity.analysisStoppedAlt)
                return;
            FmpColorfulActivity.setFrameReadyAlt(activity, FmpColorfulActivity.checkFrameReadyAlt(activity));
        }
        else {
            if(!activity.analysisStoppedAlt) {
                // A fresh processor is built for every frame while Alt analysis is not stopped.
                activity.processor = new FrameProcessor(activity);
                activity.processor.init(480, 640);
                System.currentTimeMillis();
            }
            activity.processor.process(PrefsStore.rotateYuv(frameData,
                    activity.cameraHelper.previewWidth,
                    activity.cameraHelper.previewHeight,
                    360-activity.cameraHelper.rotation));
            FmpColorfulActivity.setFrameReadyAlt(activity, true);
        }
    }
}
