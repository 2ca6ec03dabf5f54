package com.renlarel.face_sdk;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

/** Starts the ripple set built at the white-balance step. Run it on the UI thread. */
public class StartCircleAnimRunnable implements Runnable {
    public final FmpColorfulActivity activity;

    public StartCircleAnimRunnable(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.circleAnimatorSet != null) {
            activity.circleAnimatorSet.start();
        }
    }
}
