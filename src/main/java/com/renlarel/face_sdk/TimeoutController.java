package com.renlarel.face_sdk;

import android.app.Activity;

/** The colour-flash screen's timeout state: while active, frames skip the vertical-hold check. */
public class TimeoutController {
    public final Activity activity;
    public boolean active;

    public TimeoutController(Activity activity) {
        this.activity = activity;
    }

    public boolean isActive() {
        return active;
    }

    public void stop() {
        active = false;
    }
}
