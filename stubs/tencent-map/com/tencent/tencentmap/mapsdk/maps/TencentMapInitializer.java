// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer (the
// served SDK is built on the support-library Fragment, which the app's androidx screens cannot
// host): the privacy consent. As with the real SDK, a map loads only once the user has agreed.
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;

public final class TencentMapInitializer {
    static boolean agreePrivacy;
    /** The app context, for icons taken from the app's resources. */
    public static Context context;

    private TencentMapInitializer() {
    }

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public static boolean getAgreePrivacy() {
        return agreePrivacy;
    }
}
