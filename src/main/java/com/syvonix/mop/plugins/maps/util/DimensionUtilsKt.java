/*
 * Converts density-independent pixels to pixels by multiplying by the display density and
 * truncating toward zero. The View overloads delegate through the view's context.
 */
package com.syvonix.mop.plugins.maps.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

public final class DimensionUtilsKt {

    public static final int dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast truncates rather than rounds. For example, 10 dp at density 2.75 gives 27.5,
        // which becomes 27.
        return (int) (dp * metrics.density);
    }

    public static final int dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Small values can vanish. For example, 0.5 dp at density 1.5 gives 0.75, which becomes 0.
        return (int) (dp * metrics.density);
    }

    public static final int dpToPx(View view, int dp) {
        Context context = view.getContext();
        return dpToPx(context, dp);
    }

    public static final int dpToPx(View view, float dp) {
        Context context = view.getContext();
        return dpToPx(context, dp);
    }
}
