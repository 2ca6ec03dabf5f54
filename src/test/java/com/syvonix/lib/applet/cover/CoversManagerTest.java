/*
 * Checks how cover views on an applet page answer the page's bridge calls, under Robolectric. Each
 * test gets a new BridgeHost and its page in open, then sends calls through call, which keeps only
 * the answer's errMsg. It then checks either the views, found by their viewId tag, or the last
 * script the page's web view was given, read through the ScriptLog shadow. The host is closed
 * after every test, so no covers or scripts carry over from one test to the next.
 */
package com.syvonix.lib.applet.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager;
import com.syvonix.lib.applet.page.PageCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The rules of cover views over a launched applet's page (behind the sdk-key check), from
 * the page's calls: nesting in a scroll cover, taps and scrolls sent back to the page, animation's
 * edge cases (the covers' insert, update, animation and removal: PageComponentsTest; covers over a
 * full-screen video: VideoPlayerTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class CoversManagerTest {
    private BridgeHost host;
    private PageCore page;

    @Before
    public void open() throws Exception {
        // A new host per test keeps one test's covers and logged scripts out of the next; page is
        // taken once here and reused by the helpers.
        host = new BridgeHost();
        page = host.page();
    }

    @After
    public void close() {
        // JUnit runs @After even when the test failed, so the host is released in every case.
        host.close();
    }

    private String call(String event, String params) throws Exception {
        // Only errMsg is returned, such as "insertScrollView:ok" or "insertTextView:fail"; any
        // other field of the answer is dropped.
        return host.callPage(event, params).getString("errMsg");
    }

    private String lastScript() {
        // Work posted to the main looper is run first, so a script sent from a posted task is in
        // the log before it is read; with an empty log, get(size - 1) throws
        // IndexOutOfBoundsException.
        ShadowLooper.idleMainLooper();
        List<String> scripts = ScriptLog.of((android.webkit.WebView) page.getPageWebView().getWebView());
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void childrenGoIntoTheirParentCover() throws Exception {
        assertEquals("insertScrollView:ok", call("insertScrollView", "{\"viewId\":\"s1\",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":100}}"));
        ScrollCoverView scroll = page.findViewWithTag("s1");
        assertEquals("insertTextView:ok", call("insertTextView", "{\"viewId\":\"c1\",\"parentId\":\"s1\",\"position\":{\"left\":0,\"top\":10,\"width\":50,\"height\":20},"
                + "\"label\":{\"content\":\"child\"}}"));
        // The child is looked up inside the scroll cover rather than the page, so finding it
        // proves it was nested there.
        CoverLayoutView child = scroll.findViewWithTag("c1");
        assertSame(scroll, child.getParentCover());
        // Comparing with Boolean.TRUE makes a null flag fail as well as a false one.
        assertEquals(Boolean.TRUE, child.getCoverParams().getInScrollCoverView());
        // A parentId that names no cover fails the call, and the next line checks that nothing was
        // added anywhere on the page.
        assertEquals("insertTextView:fail", call("insertTextView", "{\"viewId\":\"c2\",\"parentId\":\"nobody\"}"));
        assertNull(page.findViewWithTag("c2"));
    }

    @Test
    public void tapsAndScrollsAreSentToThePage() throws Exception {
        call("insertTextView", "{\"viewId\":\"t1\",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":40}}");
        View text = page.findViewWithTag("t1");
        long now = SystemClock.uptimeMillis();
        // A down at (5, 6) and an up 10 ms later at (6, 6) make a tap; the prefix check ends at
        // clientX 5, the down event's x, so the rest of the payload is not pinned.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 6f, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 6f, 6f, 0));
        String tap = lastScript();
        assertTrue(tap, tap.startsWith("javascript:FinChatJSBridge.subscribeHandler('custom_event_onCoverViewTapEvent',{\"viewId\":\"t1\",\"touches\":[{\"clientX\":5"));

        call("insertScrollView", "{\"viewId\":\"s1\",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":100}}");
        View scroll = page.findViewWithTag("s1");
        // The drag goes from y 50 up to y 20, a 30-pixel move, yet the expected scroll event still
        // reports scrollTop 0.
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 50f, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 5f, 20f, 0));
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_onCoverViewScrollEvent',{\"viewId\":\"s1\",\"scrollTop\":0})", lastScript());
    }

    @Test
    public void anAnimationToNoWidthHidesTheCoverAndOneWithoutItsStyleFails() throws Exception {
        call("insertTextView", "{\"viewId\":\"t1\",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":40}}");
        View cover = page.findViewWithTag("t1");
        // Over 100 ms the cover is turned to 90 degrees and scaled to no width.
        assertEquals("animateCoverView:ok", call("animateCoverView", "{\"viewId\":\"t1\",\"duration\":100,\"finalStyle\":{\"rotate\":90,\"scaleX\":0}}"));
        // Advancing the looper 200 ms, twice the duration, lets the animation finish, so the end
        // rotation and the GONE visibility can be read.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(90f, cover.getRotation(), 0.001f);
        assertEquals(View.GONE, cover.getVisibility());
        // A call without finalStyle fails, and so does one whose parameters are not JSON.
        assertEquals("animateCoverView:fail", call("animateCoverView", "{\"viewId\":\"t1\"}"));
        assertEquals("animateCoverView:fail", call("animateCoverView", "{not json"));
    }

    @Test
    public void aPageCoverIsRemovedWhileAVideoIsFullScreen() throws Exception {
        call("insertTextView", "{\"viewId\":\"t1\",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":40}}");
        // Taking the full-screen container puts a video in full screen before the page removes its
        // cover; the removal must still succeed.
        PlayerWindowManager.INSTANCE.takeControl(host.app).fullscreenContainer();
        assertEquals("removeTextView:ok", call("removeTextView", "{\"viewId\":\"t1\"}"));
        assertNull(page.findViewWithTag("t1"));
    }
}
