package com.renlarel.face_sdk;

import android.view.View;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

/** Posted 3 s after the camera is ready: the look-in-the-mirror guide image gives way. */
public class DelayedStartRunnable implements Runnable {
    public final FmpColorfulActivity activity;

    public DelayedStartRunnable(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.animationImage != null) {
            activity.animationImage.setVisibility(View.GONE);
        }
    }
}
