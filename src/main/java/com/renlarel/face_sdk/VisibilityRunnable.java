package com.renlarel.face_sdk;

import android.view.View;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class VisibilityRunnable implements Runnable {
    public final FmpColorfulActivity activity;
    public final int visibility;

    public VisibilityRunnable(FmpColorfulActivity activity, int visibility) {
        this.activity = activity;
        this.visibility = visibility;
    }

    @Override
    public void run() {
        // Only View.VISIBLE shows the layout. Any other value, INVISIBLE included, gives GONE.
        // This changes views, so run it on the UI thread.
        if (this.visibility == View.VISIBLE) {
            this.activity.progressLayout.setVisibility(View.VISIBLE);
        } else {
            this.activity.progressLayout.setVisibility(View.GONE);
        }
    }
}
