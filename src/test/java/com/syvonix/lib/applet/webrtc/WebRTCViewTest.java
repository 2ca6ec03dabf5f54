package com.syvonix.lib.applet.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.model.WebRTCVideo;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler;
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler;
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * J72: a page's WebRTC videos (behind the sdk-key check). The host has no WebRTC engine: the test
 * plays the host app's WebRTC plug-in, which gets the page's event and answers with the view it
 * renders into; the page's view places it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRTCViewTest {
    private FinAppHomeActivity activity;
    private PageCore page;
    private WebRTCView view;
    private final List<String> published = new ArrayList<>();
    private final SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
    private ExtFinEventHandler plugin;

    @Before
    public void openThePage() {
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("rtc");
        info.setAppType("release");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "rtc")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        Host host = new RecordingHost(activity, info);
        page = new PageCore(activity, host, null, "pages/index/index.html");
        view = new WebRTCView(activity, page);
        plugin = new ExtFinEventHandler(host) {
            @Override
            public void invoke(String event, String data, String callbackId, FinEventHandler handler) {
                published.add(event + " " + data);
                try {
                    JSONObject position = new JSONObject(data).optJSONObject("position");
                    WebRTCVideo.Position place = position == null ? null : new WebRTCVideo.Position(
                            position.getDouble("width"), position.getDouble("height"),
                            position.getDouble("left"), position.getDouble("top"));
                    handler.invoke(event, callbackId, new JSONObject(data).has("none") ? null
                            : new WebRTCVideo(new WebRTCVideo.Params(place), surface));
                } catch (Exception e) {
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
    public void dropThePlugin() {
        ExtFinEventHelper.INSTANCE.unregisterEventHandler(plugin);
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
    public void theVideoThePluginRendersIsPlacedAndMoved() throws Exception {
        view.dispatchEvent("insertWebRTCVideo", "{\"position\":{\"width\":160,\"height\":90,\"left\":8,\"top\":12}}", "1");
        assertEquals("insertWebRTCVideo {\"position\":{\"width\":160,\"height\":90,\"left\":8,\"top\":12}}", published.get(0));
        assertEquals(answer("1", "insertWebRTCVideo:ok"), lastScript());
        assertSame(view, surface.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(px(160), params.width);
        assertEquals(px(12), params.topMargin);

        view.dispatchEvent("updateWebRTCVideo", "{\"position\":{\"width\":80,\"height\":45,\"left\":0,\"top\":30}}", "2");
        assertEquals(answer("2", "updateWebRTCVideo:ok"), lastScript());
        assertEquals(px(80), params.width);
        assertEquals(px(30), params.topMargin);
        view.dispatchEvent("insertWebRTCAudio", "{\"src\":\"a\"}", "3");
        assertEquals(answer("3", "insertWebRTCAudio:ok"), lastScript());
    }

    @Test
    public void noDataOrNoAnswerFails() throws Exception {
        view.dispatchEvent("insertWebRTCVideo", "", "1");
        assertEquals(answer("1", "insertWebRTCVideo:fail"), lastScript());
        assertTrue(published.isEmpty());
        view.dispatchEvent("insertWebRTCVideo", "{\"none\":true}", "2");
        assertEquals(answer("2", "insertWebRTCVideo:fail"), lastScript());
        assertEquals(0, view.getChildCount());
    }
}
