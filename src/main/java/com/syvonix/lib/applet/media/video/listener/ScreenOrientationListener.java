/*
 * Reduces raw sensor degrees to three coarse rotations, 0, 90 and -90, and calls the subclass's
 * onRotationChanged only when that coarse value changes. The last value is seeded from the
 * activity's display rotation when the context is an Activity.
 */
package com.syvonix.lib.applet.media.video.listener;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;


public abstract class ScreenOrientationListener extends OrientationEventListener {

    /**
     * -1 matches no coarse rotation, so without an Activity seed the first known reading is always
     * reported.
     */
    private int lastOrientation = -1;

    public ScreenOrientationListener(Context context) {
        super(context);
        initOrientation(context);
    }

    private void initOrientation(Context context) {
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity != null) {
            // Seeding from the activity keeps the starting orientation from being reported as a
            // change: the display's rotation in this listener's degrees (a device turned 90 degrees
            // left reads 270).
            lastOrientation = toRotation((360 - activity.getWindowManager().getDefaultDisplay().getRotation() * 90) % 360);
        }
    }

    /**
     * 0 to 45 and 315 up give 0, 180 to 314 give 90, and 46 to 179 give -90; for example 30 gives
     * 0, 200 gives 90 and 100 gives -90.
     */
    private int toRotation(int orientation) {
        if ((orientation >= 0 && 45 >= orientation) || orientation >= 315) {
            return 0;
        } else if ((180 <= orientation && 315 > orientation)) {
            return 90;
        } else {
            return -90;
        }
    }

    public abstract void onRotationChanged(int rotation);

    @Override
    public final void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN, reported when the device lies flat, is skipped so it neither fires
        // the callback nor overwrites the last rotation.
        if (orientation != ORIENTATION_UNKNOWN) {
            int rotation = toRotation(orientation);
            if (lastOrientation != rotation) {
                onRotationChanged(rotation);
                lastOrientation = rotation;
            }
        }
    }
}
