/*
 * Reads window metrics from the context's WindowManager system service. It returns the current or
 * maximum bounds as a Rect, the current insets converted to WindowInsetsCompat, or the current
 * bounds and insets packed together into an androidx WindowMetrics.
 */
package ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import java.util.Objects;

import androidx.core.view.WindowInsetsCompat;
import androidx.window.layout.WindowMetrics;

public final class WindowMetricsUtil {
    public static final WindowMetricsUtil INSTANCE = new WindowMetricsUtil();

    public final Rect getWindowBounds(Context context) {
        return context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
    }

    public final WindowInsetsCompat getWindowInsets(Context context) {
        return WindowInsetsCompat.toWindowInsetsCompat(context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets());
    }

    public final WindowMetrics getWindowState(Context context) {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        // getCurrentWindowMetrics is called twice, once for the insets and once for the bounds, so
        // the two values come from separate calls.
        WindowInsetsCompat windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(windowManager.getCurrentWindowMetrics().getWindowInsets());
        Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
        // Throws NullPointerException on null bounds before the WindowMetrics is built.
        Objects.requireNonNull(bounds);
        return new WindowMetrics(bounds, windowInsetsCompat);
    }

    public final Rect getMaximumWindowBounds(Context context) {
        return context.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
    }
}
