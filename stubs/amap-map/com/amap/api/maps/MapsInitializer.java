// Stand-in for the AMap map SDK's com.amap.api.maps.MapsInitializer (the served SDK is built on the
// support-library Fragment, which the app's androidx screens cannot host): the privacy terms. As
// with the real SDK, a map loads only once the app has shown the terms and the user has agreed.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    static boolean privacyContains;
    static boolean privacyShow;
    static boolean privacyAgree;
    /** The app context, for icons taken from the app's resources. */
    public static Context context;

    private MapsInitializer() {
    }

    public static void updatePrivacyShow(Context ctx, boolean contains, boolean show) {
        context = ctx.getApplicationContext();
        privacyContains = contains;
        privacyShow = show;
    }

    public static void updatePrivacyAgree(Context ctx, boolean agree) {
        context = ctx.getApplicationContext();
        privacyAgree = agree;
    }

    static boolean privacyAccepted() {
        return privacyContains && privacyShow && privacyAgree;
    }
}
