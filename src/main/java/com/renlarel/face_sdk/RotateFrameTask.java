/*
 * Rotates one camera frame and queues it on the activity's recorder. The frame counter goes up
 * only when a recorder exists.
 */
package com.renlarel.face_sdk;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class RotateFrameTask implements Runnable {
    public final byte[] data;
    public final int rotateAngle;
    public final FmpColorfulActivity activity;
    public RotateFrameTask(FmpColorfulActivity activity, byte[] data, int rotateAngle) {
        this.activity = activity;
        this.data = data;
        this.rotateAngle = rotateAngle;
    }

    public void run() {
        if (activity.localRecorder != null) {
            activity.frameIndex++;
            // Rotates by the opposite angle: 90 gives 270, and 0 gives (360 - 0) % 360 = 0, so the
            // modulo keeps a zero angle at 0 instead of 360.
            byte[] rotatedData = PrefsStore.rotate(data, activity.cameraConfig.width, activity.cameraConfig.height, (360 - rotateAngle) % 360);
            activity.localRecorder.queueSample(rotatedData);
        }

    }
}
