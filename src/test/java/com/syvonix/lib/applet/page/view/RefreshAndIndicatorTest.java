/*
 * Exercises FinRefreshLayout with a DefaultRefreshHeader by feeding synthetic touches into a
 * layout measured and placed at 400 by 800. A long drag and release starts a refresh and changes
 * the header text, and a short drag does not. startRefresh obeys setRefreshEnable and passes its
 * argument to the listener. PageMoreMenuIndicator is drawn into a bitmap under native graphics so
 * its dot colours can be checked pixel by pixel.
 */
package com.syvonix.lib.applet.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.page.view.moremenu.PageMoreMenuIndicator;
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultRefreshHeader;
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The page's pull-to-refresh layout with its default header, and the more menu's dot indicator. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefreshAndIndicatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the layout with a 100 px header and plain content, and records each listener argument
     * in refreshes. It is measured and laid out exactly so that touch coordinates fall on real
     * bounds.
     */
    private FinRefreshLayout layout(DefaultRefreshHeader header, List<Boolean> refreshes) {
        FinRefreshLayout layout = new FinRefreshLayout(context);
        layout.setHeader(header, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        layout.setContent(new View(context));
        layout.setOnRefreshListener(refreshes::add);
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 800);
        return layout;
    }

    private static void touch(View view, int action, float y) {
        // Each event is a single pointer at x=200 stamped with the current uptime. It is recycled
        // after dispatch because obtain takes it from a shared pool.
        MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 200, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void pullingPastTheHeaderRefreshesAndStopResets() {
        DefaultRefreshHeader header = new DefaultRefreshHeader(context);
        List<Boolean> refreshes = new ArrayList<>();
        FinRefreshLayout layout = layout(header, refreshes);

        touch(layout, MotionEvent.ACTION_DOWN, 10);
        // Twenty moves in 30 px steps reach y=600, far past the 100 px header, so the header
        // already shows the fin_applet_pull_down_will_refresh_tip string before the finger lifts.
        for (int y = 30; y <= 600; y += 30) touch(layout, MotionEvent.ACTION_MOVE, y);
        assertEquals(context.getString(R.string.fin_applet_pull_down_will_refresh_tip), header.getTextView().getText().toString());
        touch(layout, MotionEvent.ACTION_UP, 600);

        assertTrue(layout.isRefreshing());
        // A refresh started by the drag reaches the listener with false, whereas
        // startRefresh(true) below delivers true.
        assertEquals(List.of(false), refreshes);
        assertEquals(context.getString(R.string.fin_applet_loading), header.getTextView().getText().toString());

        layout.stopRefresh();
        // Refreshing is expected to end only after time passes on the main looper, so two seconds
        // are idled before the check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void aShortPullDoesNotRefreshAndAStartedRefreshIsAuto() {
        List<Boolean> refreshes = new ArrayList<>();
        FinRefreshLayout layout = layout(new DefaultRefreshHeader(context), refreshes);

        touch(layout, MotionEvent.ACTION_DOWN, 10);
        // The whole drag is 60 px, less than the 100 px header, and the release starts no refresh.
        touch(layout, MotionEvent.ACTION_MOVE, 40);
        touch(layout, MotionEvent.ACTION_MOVE, 70);
        touch(layout, MotionEvent.ACTION_UP, 70);
        assertFalse(layout.isRefreshing());

        // While refresh is disabled startRefresh reaches no listener, so refreshes records only
        // the later, enabled call.
        layout.setRefreshEnable(false);
        layout.startRefresh(true);
        assertTrue(refreshes.isEmpty());
        layout.setRefreshEnable(true);
        layout.startRefresh(true);
        assertEquals(List.of(true), refreshes);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theHeadersTextIsScaledOnceOnADenseScreen() {
        DefaultRefreshHeader header = new DefaultRefreshHeader(context);
        // On xxhdpi the expected size is 36 times scaledDensity, meaning the scaling is applied
        // exactly once.
        assertEquals(36 * context.getResources().getDisplayMetrics().scaledDensity, header.getTextView().getTextSize(), 0.01f);
    }

    @Test
    public void indicatorDrawsTheSelectedDotInItsColour() {
        PageMoreMenuIndicator indicator = new PageMoreMenuIndicator(context);
        indicator.setPageCount(3);
        indicator.setPageIndex(2);
        indicator.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
        indicator.layout(0, 0, 300, indicator.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(300, indicator.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));

        int mid = indicator.getMeasuredHeight() / 2;
        // three 24 px dots 30 px apart, centred in 300 px: 84..108, 138..162, 192..216
        assertEquals(PageMoreMenuIndicator.DOT_UNSELECT_COLOR_DEFAULT, bitmap.getPixel(96, mid));
        assertEquals(PageMoreMenuIndicator.DOT_SELECT_COLOR_DEFAULT, bitmap.getPixel(204, mid));
        // x=123 is midway in the 30 px gap between the first two dots, so its alpha byte is 0.
        assertEquals(0, bitmap.getPixel(123, mid) >>> 24);

        // The bitmap is erased before the redraw so that pixels left from the three-dot draw
        // cannot pass the check; with one page nothing appears at the old third dot.
        indicator.setPageCount(1);
        bitmap.eraseColor(0);
        indicator.draw(new Canvas(bitmap));
        assertEquals(0, bitmap.getPixel(204, mid) >>> 24);
    }
}
