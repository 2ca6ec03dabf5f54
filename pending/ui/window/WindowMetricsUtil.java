package ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.Objects;

import k2.a1_2;

import l6.k_2;

public final class WindowMetricsUtil {
    public static final WindowMetricsUtil INSTANCE = new WindowMetricsUtil();

    /**
     * Current bounds, which can be smaller than getMaximumWindowBounds, for example in
     * split-screen.
     */
    public final Rect getWindowBounds(Context context) {
        Rect bounds;
        // getCurrentWindowMetrics needs API level 30 or higher; a null WindowManager throws
        // NullPointerException.
        bounds = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
        return bounds;
    }

    public final a1_2 getWindowInsets2(Context context) {
        WindowInsets windowInsets;
        windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        a1_2 windowInsetsCompat = a1_2.F(windowInsets);
        return windowInsetsCompat;
    }

    public final k_2 getWindowState(Context context) {
        Rect bounds;
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        // Insets and bounds come from two separate getCurrentWindowMetrics calls, so they are two
        // snapshots taken one after the other.
        a1_2 windowInsetsCompat = a1_2.F(windowManager.getCurrentWindowMetrics().getWindowInsets());
        bounds = windowManager.getCurrentWindowMetrics().getBounds();
        Objects.requireNonNull(bounds);
        return new k_2(bounds, windowInsetsCompat);
    }

    public final Rect getMaximumWindowBounds(Context context) {
        Rect bounds;
        bounds = context.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        return bounds;
    }
}
