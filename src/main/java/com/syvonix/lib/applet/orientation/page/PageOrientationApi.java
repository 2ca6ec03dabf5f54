/*
 * Sets the activity orientation from the orientation requested by each page. When orientation is
 * unlocked, onCreate allows full user rotation and page requests are ignored. Otherwise
 * "landscape" selects user landscape, "auto" selects user rotation, and any other value selects
 * portrait.
 */
package com.syvonix.lib.applet.orientation.page;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;

import com.syvonix.lib.applet.a.ScreenOrientationApi;
import com.syvonix.lib.applet.page.ApiInvokeCallback;
import com.syvonix.lib.applet.main.host.AppHost;

public final class PageOrientationApi extends ScreenOrientationApi {
    public PageOrientationApi(AppHost host) {
        super(host);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void setPageOrientation(String pageOrientation, ApiInvokeCallback callback) {
        // An unlocked orientation keeps the FULL_USER setting made in onCreate.
        if (isOrientationUnlocked()) {
            return;
        }
        if (pageOrientation != null) {
            switch (pageOrientation) {
                case "landscape":
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    return;
                case "auto":
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    return;
            }
        }
        // A null value or any unmatched value, such as "portrait" or "", ends up here as portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate() {
        super.onCreate();
        if (isOrientationUnlocked()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }
}
