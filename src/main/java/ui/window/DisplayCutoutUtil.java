/*
 * Singleton helpers that each return a DisplayCutout's safe inset in pixels for one edge, by
 * calling the matching getSafeInset method directly; a null cutout throws NullPointerException.
 */
package ui.window;

import android.view.DisplayCutout;

public final class DisplayCutoutUtil {
    public static final DisplayCutoutUtil INSTANCE = new DisplayCutoutUtil();

    public final int getBottomInset(DisplayCutout cutout) {
        return cutout.getSafeInsetBottom();
    }

    public final int getLeftInset(DisplayCutout cutout) {
        return cutout.getSafeInsetLeft();
    }

    public final int getRightInset(DisplayCutout cutout) {
        return cutout.getSafeInsetRight();
    }

    public final int getTopInset(DisplayCutout cutout) {
        return cutout.getSafeInsetTop();
    }
}
