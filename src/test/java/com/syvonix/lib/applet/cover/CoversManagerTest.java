package com.syvonix.lib.applet.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.page.PageCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * J49/J50: the rules of cover views over a page of the applet screen (opened with the SDK launcher's
 * intent, behind the sdk-key check): nesting and fixed covers, covers over a full-screen video, taps
 * and scrolls sent back to the page, animation (a launched page's own calls: PageComponentsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class CoversManagerTest {
    private FinAppHomeActivity activity;
    private PageCore page;
    private CoverLayout pageLayer;
    private CoverLayout fixedLayer;
    private CoversManager covers;

    @Before
    public void openThePage() {
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("covers");
        info.setAppType("release");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "covers")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        RecordingHost host = new RecordingHost(activity, info);
        page = new PageCore(activity, host, null, "pages/index/index.html");
        pageLayer = new CoverLayout(activity, null, 0);
        fixedLayer = new CoverLayout(activity, null, 0);
        // the cover layers lie over the page's web view
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(page);
        page.getPageWebView().addView(pageLayer);
        page.getPageWebView().addView(fixedLayer);
        covers = new CoversManager(host, page, pageLayer, fixedLayer, Collections.emptyList(), true, null);
    }

    private String lastScript() {
        ShadowLooper.idleMainLooper();
        return shadowOf((android.webkit.WebView) page.getPageWebView().getWebView()).getLastEvaluatedJavascript();
    }

    private String answer(String callbackId, String result) {
        return "javascript:FinChatJSBridge.invokeCallbackHandler(" + callbackId + ",{\"errMsg\":\"" + result + "\"})";
    }

    private int px(double dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5);
    }

    @Test
    public void fixedCoversGoOverThePageAndChildrenIntoTheirParent() {
        covers.insertScrollView("{\"viewId\":\"s1\",\"fixed\":true,\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":100}}", "1");
        ScrollCoverView scroll = fixedLayer.findViewWithTag("s1");
        assertNotNull(scroll);
        covers.insertTextView("{\"viewId\":\"c1\",\"parentId\":\"s1\",\"position\":{\"left\":0,\"top\":10,\"width\":50,\"height\":20},"
                + "\"label\":{\"content\":\"child\"}}", "2");
        assertEquals(answer("2", "insertTextView:ok"), lastScript());
        CoverLayoutView child = scroll.findViewWithTag("c1");
        assertSame(scroll, child.getParentCover());
        assertEquals(Boolean.TRUE, child.getCoverParams().getInScrollCoverView());
        covers.insertTextView("{\"viewId\":\"c2\",\"parentId\":\"nobody\"}", "3");
        assertEquals(answer("3", "insertTextView:fail"), lastScript());
        assertNull(pageLayer.findViewWithTag("c2"));
    }

    @Test
    public void whileAVideoIsFullScreenCoversGoOverIt() {
        com.syvonix.lib.applet.media.video.PlayerWindowView window = new com.syvonix.lib.applet.media.video.PlayerWindowView(activity);
        window.setId(com.syvonix.lib.applet.R.id.fin_applet_player_window);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(window);
        com.syvonix.lib.applet.media.video.VideoContainer video = new com.syvonix.lib.applet.media.video.VideoContainer(activity);
        video.setTag("v1");
        pageLayer.addView(video);
        window.setFullScreen(true);
        covers.insertTextView("{\"viewId\":\"t1\",\"position\":{\"left\":0,\"top\":0,\"width\":10,\"height\":10}}", "1");
        assertSame(window, ((View) window.findViewWithTag("t1")).getParent());
        covers.insertTextView("{\"viewId\":\"t2\",\"parentId\":\"v1\",\"position\":{\"left\":0,\"top\":0,\"width\":10,\"height\":10}}", "2");
        assertSame(window.getCoverContainer(), ((View) window.findViewWithTag("t2")).getParent());
        covers.removeTextView("{\"viewId\":\"t1\"}", "3");
        assertEquals(answer("3", "removeTextView:ok"), lastScript());
        assertNull(window.findViewWithTag("t1"));
    }

    @Test
    public void tapsAndScrollsAreSentToThePage() {
        covers.insertTextView("{\"viewId\":\"t1\",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":40}}", "1");
        View text = pageLayer.findViewWithTag("t1");
        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 6f, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 6f, 6f, 0));
        String tap = lastScript();
        assertTrue(tap, tap.startsWith("javascript:FinChatJSBridge.subscribeHandler('custom_event_onCoverViewTapEvent',{\"viewId\":\"t1\",\"touches\":[{\"clientX\":5"));

        covers.insertScrollView("{\"viewId\":\"s1\",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":100}}", "2");
        View scroll = pageLayer.findViewWithTag("s1");
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 50f, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 5f, 20f, 0));
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_onCoverViewScrollEvent',{\"viewId\":\"s1\",\"scrollTop\":0})", lastScript());
    }

    @Test
    public void aCoverIsAnimatedToItsFinalStyle() {
        covers.insertTextView("{\"viewId\":\"t1\",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":40}}", "1");
        View cover = pageLayer.findViewWithTag("t1");
        covers.animateCoverView("{\"viewId\":\"t1\",\"duration\":300,\"finalStyle\":{\"left\":30,\"top\":40,\"opacity\":0.25,\"rotate\":90}}", "2");
        assertEquals(answer("2", "animateCoverView:ok"), lastScript());
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(px(30), cover.getTranslationX(), 0.5f);
        assertEquals(px(40), cover.getTranslationY(), 0.5f);
        assertEquals(0.25f, cover.getAlpha(), 0.001f);
        assertEquals(90f, cover.getRotation(), 0.001f);

        covers.animateCoverView("{\"viewId\":\"t1\",\"duration\":100,\"finalStyle\":{\"scaleX\":0}}", "3");
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, cover.getVisibility());
        covers.animateCoverView("{\"viewId\":\"t1\"}", "4");
        assertEquals(answer("4", "animateCoverView:fail"), lastScript());
        covers.animateCoverView("{not json", "5");
        assertEquals(answer("5", "animateCoverView:fail"), lastScript());
    }
}
