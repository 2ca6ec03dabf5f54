// Stand-in for Baidu Map SDK's com.baidu.mapapi.SDKInitializer (not served by any registry): keeps
// the privacy agreement, the application context the map and search parts use, and the key.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {
    private static boolean agreed;
    private static Context context;
    private static String apiKey;
    private static CoordType coordType = CoordType.BD09LL;

    private SDKInitializer() {
    }

    public static void setAgreePrivacy(Context ctx, boolean agree) {
        agreed = agree;
    }

    /** As the SDK does, refuses to start before the privacy terms are agreed. */
    public static void initialize(Context ctx) {
        if (!agreed) {
            throw new IllegalStateException("privacy terms not agreed: call setAgreePrivacy first");
        }
        context = ctx.getApplicationContext();
    }

    /** The coordinate system the map takes and gives its points in. */
    public static void setCoordType(CoordType type) {
        coordType = type;
    }

    public static CoordType getCoordType() {
        return coordType;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    /** The context given to initialize; the map parts need it. */
    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("SDKInitializer.initialize has not been called");
        }
        return context;
    }
}
