package com.syvonix.lib.applet.canvas.size;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import kotlin.text.StringsKt;

public interface SizeProvider {
    /**
     * field width has type string
     * values like 12px or 12% supported
     * */
    @NonNull
    String getWidth();

    /**
     * field height has type string
     * values like 12px or 12% supported
     * */
    @NonNull
    String getHeight();

    /**
     * parse field width to real screen size
     * */
    int getRealWidthInPx(@NonNull Context context, int parentRealWidth);

    /**
     * parse field height to real screen size, parent size sends with parentRealHeight param
     * */
    int getRealHeightInPx(@NonNull Context context, int parentRealHeight);

    final class SizeProviderDefaults {

        /**
         * "12px" becomes 12 times the display density, e.g. 24 at density 2.0; "50%" of a 1080
         * parent becomes 540; results are truncated toward zero.
         */
        private static int resolveSize(SizeProvider provider, @NonNull Context context, @NonNull String value, int parentSize) {
            // The px match ignores case and is checked before %.
            if (StringsKt.contains(value, "px", true)) {
                // Float.parseFloat throws NumberFormatException when what is left is not a number,
                // as with "px" alone.
                float result = Float.parseFloat(StringsKt.replace(value, "px", "", true));
                Resources resources = context.getResources();
                float density = resources.getDisplayMetrics().density;
                return (int) (result * density);
            } else if (StringsKt.contains(value, "%", false)) {
                float ratio = Float.parseFloat(StringsKt.replace(value, "%", "", false)) / 100;
                return (int) (parentSize * ratio);
            } else {
                return 0;
            }
        }

        /**
         * parse field width to real screen size, supports default screen width as parentRealWidth
         * */
        public static int getRealWidthInPx$default(SizeProvider provider, Context context, int parentRealWidth, int mask, Object marker) {
            if (marker == null) {
                // Bit 2 of the mask marks the parent size as omitted; it then defaults to the
                // screen width in pixels.
                if ((mask & 2) != 0) {
                    Resources resources = context.getResources();
                    parentRealWidth = resources.getDisplayMetrics().widthPixels;
                }
                return provider.getRealWidthInPx(context, parentRealWidth);
            }
            // A non-null marker skips the size logic entirely.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getWidthInPx");
        }

        public static int getRealWidthInPx(SizeProvider provider, @NonNull Context context, int parentRealWidth) {
            return resolveSize(provider, context, provider.getWidth(), parentRealWidth);
        }

        public static int getRealHeightInPx(SizeProvider provider, @NonNull Context context, int parentRealHeight) {
            return resolveSize(provider, context, provider.getHeight(), parentRealHeight);
        }

        /**
         * parse field height to real screen size, parent size sends with default screen size
         * */
        public static int getRealHeightInPx$default(SizeProvider provider, Context context, int parentRealHeight, int mask, Object marker) {
            if (marker == null) {
                // Same default as for width, taken from the screen height.
                if ((mask & 2) != 0) {
                    Resources resources = context.getResources();
                    parentRealHeight = resources.getDisplayMetrics().heightPixels;
                }
                return provider.getRealHeightInPx(context, parentRealHeight);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getHeightInPx");
        }
    }
}
