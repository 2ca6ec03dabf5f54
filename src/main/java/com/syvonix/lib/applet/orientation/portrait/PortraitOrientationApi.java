/*
 * On create, locks the activity to portrait, unless orientation is unlocked; then it allows full
 * user rotation.
 */
package com.syvonix.lib.applet.orientation.portrait;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;

import com.syvonix.lib.applet.a.ScreenOrientationApi;
import com.syvonix.lib.applet.main.host.AppHost;

public final class PortraitOrientationApi extends ScreenOrientationApi {
    public PortraitOrientationApi(AppHost host) {
        super(host);
    }

    /**
     * Runs after the parent's onCreate, so the check uses whatever state that call set up.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate() {
        super.onCreate();
        if (isOrientationUnlocked()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
