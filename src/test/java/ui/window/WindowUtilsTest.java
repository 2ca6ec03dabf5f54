/*
 * Checks the window helpers under Robolectric on a fixed screen. Window bounds and metrics must
 * come from the WindowManager, and the real display size must equal the screen size. Cutout insets
 * must be the safe insets. findUiContext must unwrap a ContextWrapper to its Activity, give back a
 * wrapper that holds nothing, and refuse other contexts.
 */
package ui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowManager;

import androidx.window.layout.WindowMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The qualifiers fix the screen at 360 by 640 dp at mdpi, where one dp is one pixel, so the real
 * size checked below is exactly 360 by 640.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class WindowUtilsTest {

    @Test
    public void windowBoundsComeFromTheWindowManager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Rect bounds = WindowMetricsUtil.INSTANCE.getWindowBounds(activity);
        assertEquals(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds(), bounds);
        assertTrue(bounds.width() > 0);
        WindowMetrics metrics = WindowMetricsUtil.INSTANCE.getWindowState(activity);
        assertEquals(bounds, metrics.getBounds());
        // The maximum window bounds must contain the current ones.
        assertTrue(WindowMetricsUtil.INSTANCE.getMaximumWindowBounds(activity).contains(bounds));

        Point size = new Point();
        DisplayUtil.INSTANCE.getRealSize(activity.getSystemService(WindowManager.class).getDefaultDisplay(), size);
        assertEquals(new Point(360, 640), size);
        // A plain activity built by Robolectric is not in multi-window mode.
        assertFalse(MultiWindowUtil.INSTANCE.isInMultiWindow(activity));
    }

    @Test
    public void cutoutInsetsAreTheSafeInsets() {
        // Insets.of takes left, top, right and bottom, so each getter must return its own distinct
        // value.
        DisplayCutout cutout = new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null);
        assertEquals(1, DisplayCutoutUtil.INSTANCE.getLeftInset(cutout));
        assertEquals(2, DisplayCutoutUtil.INSTANCE.getTopInset(cutout));
        assertEquals(3, DisplayCutoutUtil.INSTANCE.getRightInset(cutout));
        assertEquals(4, DisplayCutoutUtil.INSTANCE.getBottomInset(cutout));
    }

    @Test
    public void uiContextIsTheWrappedActivityAndOtherContextsAreRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertSame(activity, UiContextUtil.INSTANCE.findUiContext(new ContextWrapper(activity)));
        // A wrapper around null cannot be unwrapped any further and is given back as it is.
        ContextWrapper empty = new ContextWrapper(null);
        assertSame(empty, UiContextUtil.INSTANCE.findUiContext(empty));
        // The application is neither an activity nor a wrapper of one, so it is refused with a
        // message ending in the fixed text.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> UiContextUtil.INSTANCE.findUiContext(RuntimeEnvironment.getApplication()));
        assertTrue(e.getMessage().endsWith(" is not a UiContext"));
    }
}
