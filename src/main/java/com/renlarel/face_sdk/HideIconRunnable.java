package com.renlarel.face_sdk;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

/** Takes the close icon away while the colours flash; FlashIconRunnable puts it back. */
public class HideIconRunnable implements Runnable {
    public final FmpColorfulActivity activity;

    public HideIconRunnable(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.closeIcon.setImageDrawable(null);
    }
}
