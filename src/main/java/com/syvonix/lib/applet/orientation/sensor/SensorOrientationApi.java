/*
 * On create, lets the activity follow the device rotation within the user's settings. An unlocked
 * orientation uses the FULL_USER mode, which allows more orientations than USER.
 */
package com.syvonix.lib.applet.orientation.sensor;

import android.content.pm.ActivityInfo;

import com.syvonix.lib.applet.a.ScreenOrientationApi;
import com.syvonix.lib.applet.main.host.AppHost;

public final class SensorOrientationApi extends ScreenOrientationApi {


    public SensorOrientationApi(AppHost host) {
        super(host);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isOrientationUnlocked()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }
}
