/*
 * Sends three synthetic down, move, up sequences to the view and counts the tap callbacks in a
 * field. Only the first, a move of half the touch slop released after 100 ms, counts as a tap. The
 * second moves one pixel past the slop and the third stays still but is held 300 ms, and neither
 * adds a tap, so the count stays at 1.
 */
package com.syvonix.lib.applet.externallib.subscaleview;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image view's tap: a quick down/up within the touch slop, cancelled by a longer move. */
@RunWith(RobolectricTestRunner.class)
public class SubsamplingScaleTapImageViewTest {

    /**
     * A field, not a local, because the listener lambda has to increment it.
     */
    private int taps;

    /**
     * Every event shares the down time 1000; the move comes at 1010 and the up at 1000 + upAfter,
     * so upAfter is how long the press lasts, and moveBy is the horizontal distance from (10, 10).
     */
    private void touch(SubsamplingScaleTapImageView view, float moveBy, long upAfter) {
        view.onTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(1000, 1010, MotionEvent.ACTION_MOVE, 10 + moveBy, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(1000, 1000 + upAfter, MotionEvent.ACTION_UP, 10 + moveBy, 10, 0));
    }

    @Test
    public void aQuickStillTouchIsATapAndAMoveOrALongPressIsNot() {
        SubsamplingScaleTapImageView view = new SubsamplingScaleTapImageView(RuntimeEnvironment.getApplication());
        view.setOnTapListener(() -> taps++);
        // The slop depends on the display density, so it is read from the view's configuration
        // rather than written as a number.
        float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        touch(view, slop / 2, 100);
        assertEquals(1, taps);
        touch(view, slop + 1, 100);
        assertEquals(1, taps);
        // A still press held 300 ms is refused while one held 100 ms is accepted, so the view's
        // time limit for a tap falls between those two values.
        touch(view, 0, 300);
        assertEquals(1, taps);
    }
}
