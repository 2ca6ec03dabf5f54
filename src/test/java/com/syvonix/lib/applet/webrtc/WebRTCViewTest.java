/*
 * Drives the page's insertWebRTCVideo, updateWebRTCVideo and insertWebRTCAudio calls through
 * BridgeHost.callPage, with a fake plug-in registered on ExtFinEventHelper. The plug-in records
 * each event with its data string. It answers with a WebRTCVideo that wraps the test's SurfaceView
 * and is placed from the request's position, or with null when the data has a "none" key. The
 * tests then find that SurfaceView inside a WebRTCView that is a child of the PageCore. Its size
 * and top margin are the requested dp values converted to pixels. The plug-in is registered in
 * Before and removed in After so the shared helper holds no handler across tests.
 */
package com.syvonix.lib.applet.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.model.WebRTCVideo;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler;
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler;
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A launched applet's page's WebRTC videos (behind the sdk-key check), from the page's calls.
 * The host has no WebRTC engine: the test plays the host app's WebRTC plug-in, which gets the
 * page's event and answers with the view it renders into; the page's WebRTC layer places it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class WebRTCViewTest {
    private BridgeHost host;
    private PageCore page;
    private final List<String> published = new ArrayList<>();
    /**
     * Every answer wraps this one view, so the test can find where the page placed it by reading
     * its parent.
     */
    private final SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
    private ExtFinEventHandler plugin;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
        page = host.page();
        plugin = new ExtFinEventHandler(host.app) {
            @Override
            public void invoke(String event, String data, String callbackId, FinEventHandler handler) {
                published.add(event + " " + data);
                try {
                    // Without a position object the video's place is null.
                    JSONObject position = new JSONObject(data).optJSONObject("position");
                    WebRTCVideo.Position place = position == null ? null : new WebRTCVideo.Position(
                            position.getDouble("width"), position.getDouble("height"),
                            position.getDouble("left"), position.getDouble("top"));
                    // A "none" key makes the plug-in answer with no video, the case
                    // noDataOrNoAnswerFails covers.
                    handler.invoke(event, callbackId, new JSONObject(data).has("none") ? null
                            : new WebRTCVideo(new WebRTCVideo.Params(place), surface));
                } catch (Exception e) {
                    // Parse failures are rethrown as AssertionError so they surface as test
                    // failures.
                    throw new AssertionError(e);
                }
            }

            @Override
            public void customInvoke(String event, Object data, FinEventHandler handler) {
            }
        };
        ExtFinEventHelper.INSTANCE.registerEventHandler(plugin);
    }

    @After
    public void close() {
        ExtFinEventHelper.INSTANCE.unregisterEventHandler(plugin);
        host.close();
    }

    private String call(String event, String params) throws Exception {
        return host.callPage(event, params).getString("errMsg");
    }

    private int px(double dp) {
        // Converts dp to px by multiplying by density and adding 0.5 before truncating, which
        // rounds. For example, 9 dp at density 1.5 gives 13.5 + 0.5 = 14 px.
        return (int) (dp * page.getResources().getDisplayMetrics().density + 0.5);
    }

    @Test
    public void theVideoThePluginRendersIsPlacedAndMoved() throws Exception {
        assertEquals("insertWebRTCVideo:ok", call("insertWebRTCVideo", "{\"position\":{\"width\":160,\"height\":90,\"left\":8,\"top\":12}}"));
        // The plug-in receives the page's data string unchanged.
        assertEquals("insertWebRTCVideo {\"position\":{\"width\":160,\"height\":90,\"left\":8,\"top\":12}}", published.get(0));
        View layer = (View) surface.getParent();
        assertTrue(layer instanceof WebRTCView);
        assertSame(page, layer.getParent());
        assertEquals(View.VISIBLE, layer.getVisibility());
        // This params object is read once and checked again after the update, which shows the
        // update changes the same object in place.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(px(160), params.width);
        assertEquals(px(12), params.topMargin);

        assertEquals("updateWebRTCVideo:ok", call("updateWebRTCVideo", "{\"position\":{\"width\":80,\"height\":45,\"left\":0,\"top\":30}}"));
        assertEquals(px(80), params.width);
        assertEquals(px(30), params.topMargin);
        // Audio goes through the same plug-in; only its success reply is checked.
        assertEquals("insertWebRTCAudio:ok", call("insertWebRTCAudio", "{\"src\":\"a\"}"));
    }

    @Test
    public void noDataOrNoAnswerFails() throws Exception {
        // Empty data fails before the plug-in is asked, so nothing is published.
        assertEquals("insertWebRTCVideo:fail", call("insertWebRTCVideo", ""));
        assertTrue(published.isEmpty());
        // When the plug-in answers null the call fails, and the surface is never attached.
        assertEquals("insertWebRTCVideo:fail", call("insertWebRTCVideo", "{\"none\":true}"));
        assertNull(surface.getParent());
    }
}
