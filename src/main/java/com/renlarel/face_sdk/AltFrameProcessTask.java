/*
 * Runnable that hands one camera preview frame to the activity's flash step, and only once
 * flashReady is set. On the GL camera path it starts video recording while busy is false and
 * stores the start result in busy. Otherwise, while busy is false it builds and initializes a new
 * FrameProcessor. It then rotates and processes each frame and sets busy, so later frames reuse
 * that processor.
 */
package com.renlarel.face_sdk;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class AltFrameProcessTask implements Runnable {
    public final FmpColorfulActivity activity;

    public final byte[] frameData;

    public AltFrameProcessTask(FmpColorfulActivity activity, byte[] frameData) {
        this.activity = activity;
        this.frameData=frameData;
    }

    @Override
    public void run() {
        if(!activity.flashReady)
            return;
        if(activity.useGLCamera()) {
            if(activity.busy)
                return;
            FmpColorfulActivity.setBusy(activity, FmpColorfulActivity.startVideoRecording(activity));
        }
        else {
            if(!activity.busy) {
                activity.flashSession = new FrameProcessor(activity);
                activity.flashSession.init(480, 640);
                System.currentTimeMillis();
            }
            // The rotation angle is 360 minus the camera rotation, so a camera rotation of 270
            // passes 90 to PrefsStore.rotate.
            activity.flashSession.process(PrefsStore.rotate(frameData,
                    activity.cameraHelper.previewWidth,
                    activity.cameraHelper.previewHeight,
                    360-activity.cameraHelper.rotation));
            FmpColorfulActivity.setBusy(activity, true);
        }
    }
}
