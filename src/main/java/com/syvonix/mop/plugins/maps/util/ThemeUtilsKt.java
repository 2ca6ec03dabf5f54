/*
 * Reports whether the context's current configuration is in night mode.
 */
package com.syvonix.mop.plugins.maps.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class ThemeUtilsKt {

    public static final boolean isDarkMode(Context context) {
        Resources resources = context.getResources();

        // The mask keeps only the night bits of uiMode, which also carries the UI type. An
        // undefined night mode therefore counts as not dark.
        int currentNightMode = resources.getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }
}
