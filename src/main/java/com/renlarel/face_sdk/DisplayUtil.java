/*
 * Computes screen size, density and a preview area, and caches them in static fields.
 * initScreenMetrics fills them from an Activity's display metrics and gets the preview area by
 * subtracting fixed dp margins from the real screen size. dpToPx reads density again from the
 * given context on each call.
 */
package com.renlarel.face_sdk;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
    public static int iconSize;

    public static int screenWidth;
    public static int screenHeight;

    public static int realScreenWidth;
    public static int realScreenHeight;
    public static float density;
    public static float previewWidth, previewHeight;
    public static float marginLeft, marginHorizontal;
    public static float marginTop, marginBottom;

    // Computed once; later calls keep the cached values while all of them are set.
    public static void initScreenMetrics(Context context) {
        // Any zero field makes the whole set be computed again, so a cache that is only partly
        // filled is rebuilt from scratch.
        if (previewWidth == 0
                || previewHeight == 0
                || realScreenWidth == 0
                || realScreenHeight == 0
                || density == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            DisplayMetrics realMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            realScreenWidth = realMetrics.widthPixels;
            realScreenHeight = realMetrics.heightPixels;
            density = metrics.density;
            // The icon size and every margin are dp values scaled by density, e.g. 35 dp at
            // density 3 gives 105 px.
            iconSize = (int) (35 * metrics.density);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            marginLeft = marginHorizontal = 30 * metrics.density;
            marginTop = 50 * metrics.density;
            marginBottom = 40 * metrics.density;

            // The horizontal margin is subtracted twice, once per side. At 1080x2340 px and
            // density 3 the width is 1080 - 90 - 90 = 900 and the height is 2340 - 150 - 120 =
            // 2070.
            previewWidth = realScreenWidth - marginHorizontal - marginLeft;
            previewHeight = realScreenHeight - marginTop - marginBottom;
        }
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10 dp at density 2.75
        // is 27.5 + 0.5 = 28, not 27.
        return (int) (dp * density + 0.5f);
    }

}
