/*
 * Runnable that passes one preview frame to the activity once flashStarted is set. On the GL
 * camera path it starts flash recording while pendingStop is false and stores the result in
 * pendingStop. Otherwise each frame is rotated by 360 minus the camera rotation and processed, and
 * pendingStop is then set.
 */
package com.renlarel.face_sdk;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class FrameProcessTask implements Runnable {
    public final FmpColorfulActivity activity;

    public final byte[] frameData;

    public FrameProcessTask(FmpColorfulActivity activity, byte[] frameData) {
        this.activity = activity;
        this.frameData=frameData;
    }

    @Override
    public void run() {
        if(!activity.flashStarted)
            return;
        if(activity.useGLCamera()) {
            if(activity.pendingStop)
                return;
            FmpColorfulActivity.setPendingStop(activity, FmpColorfulActivity.startFlashRecording(activity));
        }
        else {
            // When pendingStop is false, a new 480x640 FrameProcessor replaces flashSession.
            // Because pendingStop is set after processing, following frames reuse that processor
            // until the flag is cleared elsewhere.
            if(!activity.pendingStop) {
                activity.flashSession = new FrameProcessor(activity);
                activity.flashSession.init(480, 640);
                System.currentTimeMillis();
            }
            activity.flashSession.process(PrefsStore.rotate(frameData,
                    activity.cameraHelper.previewWidth,
                    activity.cameraHelper.previewHeight,
                    360 - activity.cameraHelper.rotation));
            FmpColorfulActivity.setPendingStop(activity, true);
        }
    }
}
