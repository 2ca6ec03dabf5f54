package com.syvonix.lib.applet.nativeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.api.RecordingCallback;
import com.syvonix.lib.applet.interfaces.ICamera;
import com.syvonix.lib.applet.interfaces.INativeView;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.model.CameraParams;
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;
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
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * J53/J56: a page's native views (behind the sdk-key check), made by the host app's classes named
 * in FinAppConfig.nativeViewClassNames; the classes below play the host app's.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeViewManagerTest {
    static final List<String> calls = new ArrayList<>();

    /** The host app's camera: a text view; its photo task answers with a path. */
    public static final class HostCamera implements ICamera {
        static ICamera.Callback callback;

        @Override
        public View onCreateCamera(Context context, CameraParams params, ShowNativeViewParams showParams, ICamera.Callback callback) {
            HostCamera.callback = callback;
            return new TextView(context);
        }

        @Override
        public void onUpdateCamera(Context context, CameraParams params, ShowNativeViewParams showParams, View view) {
            calls.add("update " + (params == null ? "none" : "params"));
        }

        @Override
        public void onDestroyCamera(Context context, String nativeViewId, View view) {
            calls.add("destroy " + nativeViewId);
        }

        @Override
        public ICamera.EventHandler onCreateEventHandler(Context context, String nativeViewId, View view) {
            return new ICamera.EventHandler() {
                public void cameraFrameListenerStart(Map<String, ?> data, INativeView.ICallback cb) { }
                public void cameraFrameListenerStop(Map<String, ?> data, INativeView.ICallback cb) { }
                public void takeCameraPhoto(Map<String, ?> data, INativeView.ICallback cb) {
                    cb.onSuccess(Collections.singletonMap("tempImagePath", "/tmp/p.jpg"));
                }
                public void startCameraRecord(Map<String, ?> data, INativeView.ICallback cb) { }
                public void stopCameraRecord(Map<String, ?> data, INativeView.ICallback cb) { }
                public void setCameraZoom(Map<String, ?> data, INativeView.ICallback cb) {
                    cb.onFail(Collections.singletonMap("zoom", data.get("zoom")));
                }
            };
        }
    }

    /** A view type of the host app's own, made with the applet's host. */
    public static final class HostMapView implements INativeView {
        private final Host host;

        public HostMapView(Host host) {
            this.host = host;
        }

        @Override
        public View onCreateView(Context context, ShowNativeViewParams params, INativeView.EventChannel channel) {
            calls.add("create " + params.getType() + " for " + host.getAppId());
            return new View(context);
        }

        @Override
        public void onUpdateView(Context context, ShowNativeViewParams params, View view) { }

        @Override
        public void onDestroyView(Context context, String nativeViewId, View view) { }

        @Override
        public void onInvokeNativeViewTask(Context context, InvokeNativeViewTaskParams params, View view, INativeView.ICallback callback) { }
    }

    private PageCore page;
    private FrameLayout root;
    private NativeViewManager views;

    @Before
    public void openThePage() {
        calls.clear();
        FinAppConfig config = new FinAppConfig();
        Map<String, String> classes = new HashMap<>();
        classes.put("camera", HostCamera.class.getName());
        classes.put("map", HostMapView.class.getName());
        config.setNativeViewClassNames(classes);
        FinAppEnv.setFinAppConfig(config);
        FinAppInfo info = new FinAppInfo();
        info.setAppId("nv");
        info.setAppType("release");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "nv")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        page = new PageCore(activity, new RecordingHost(activity, info), null, "pages/index/index.html");
        root = new FrameLayout(activity);
        root.setVisibility(View.GONE);
        views = new NativeViewManager(activity, page, root);
    }

    private String lastScript() {
        ShadowLooper.idleMainLooper();
        return shadowOf((android.webkit.WebView) page.getPageWebView().getWebView()).getLastEvaluatedJavascript();
    }

    private int px(double dp) {
        return (int) (dp * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Test
    public void theHostsCameraIsShownRunsTasksAndIsHidden() throws Exception {
        views.showNativeView("{\"nativeViewId\":\"n1\",\"type\":\"camera\",\"style\":{\"width\":200,\"height\":100,\"top\":10},\"params\":{\"devicePosition\":\"back\"}}", "1");
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"nativeViewId\":\"n1\",\"errMsg\":\"showNativeView:ok\"})", lastScript());
        assertEquals(View.VISIBLE, root.getVisibility());
        FrameLayout container = root.findViewWithTag("n1");
        assertEquals(px(200), container.getLayoutParams().width);
        assertEquals(px(10), ((FrameLayout.LayoutParams) container.getLayoutParams()).topMargin);
        assertTrue(container.getChildAt(0) instanceof TextView);

        HostCamera.callback.onInitDone(Collections.singletonMap("maxZoom", 4));
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_onNativeViewTask',"
                + "{\"eventName\":\"camera_initdone\",\"nativeViewId\":\"n1\",\"data\":{\"maxZoom\":4}})", lastScript());

        views.invokeNativeViewTask("{\"nativeViewId\":\"n1\",\"eventName\":\"takeCameraPhoto\"}", "2");
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(2,{\"tempImagePath\":\"/tmp/p.jpg\",\"errMsg\":\"invokeNativeViewTask:ok\"})", lastScript());
        RecordingCallback answers = new RecordingCallback();
        views.invokeNativeViewTask("{\"nativeViewId\":\"n1\",\"eventName\":\"setCameraZoom\",\"data\":{\"zoom\":9}}", answers);
        assertEquals("fail {\"zoom\":9}", answers.answers.get(0));

        views.updateNativeView("{\"nativeViewId\":\"n1\",\"style\":{\"width\":50}}", "3");
        assertEquals(px(50), container.getLayoutParams().width);
        assertEquals("update none", calls.get(0));
        views.hideNativeView("{\"nativeViewId\":\"n1\"}", "4");
        assertEquals("destroy n1", calls.get(1));
        assertNull(container.getParent());
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(4,{\"nativeViewId\":\"n1\",\"errMsg\":\"hideNativeView:ok\"})", lastScript());
    }

    @Test
    public void theServiceLayersTaskReachesTheCurrentPagesNativeView() throws Exception {
        RecordingHost host = (RecordingHost) page.getHost();
        com.syvonix.lib.applet.page.PageStack pages = com.syvonix.lib.applet.page.PageStackTest.stackOf(host);
        host.container = pages;
        pages.dispatchEvent("appLaunch", "{\"url\":\"/pages/index/index\"}", false, new RecordingCallback());
        PageCore current = pages.getCurrentPage();
        current.onBridgeEvent(current.getPageWebView(), "showNativeView", "{\"nativeViewId\":\"n2\",\"type\":\"camera\",\"style\":{\"width\":10,\"height\":10},\"params\":{}}", "1");
        com.syvonix.lib.applet.api.ApiHost apis = new com.syvonix.lib.applet.api.ApiHost(host, null);
        apis.initialize();
        com.syvonix.lib.applet.api.RecordingBridge bridge = new com.syvonix.lib.applet.api.RecordingBridge();
        apis.invokeAsync(new com.syvonix.lib.applet.model.Event("invokeNativeViewTask", "{\"nativeViewId\":\"n2\",\"eventName\":\"takeCameraPhoto\"}", "7"), bridge);
        ShadowLooper.idleMainLooper();
        assertTrue(bridge.callbacks.toString(), bridge.callbacks.get(0).startsWith("7 {\"tempImagePath\":\"\\/tmp\\/p.jpg\""));
    }

    @Test
    public void aHostTypeIsMadeWithTheHostAndAnUnknownTypeStaysEmpty() throws Exception {
        views.showNativeView("{\"nativeViewId\":\"m1\",\"type\":\"map\",\"style\":{\"width\":10,\"height\":10}}", "1");
        assertEquals("create map for nv", calls.get(0));
        views.showNativeView("{\"nativeViewId\":\"x1\",\"type\":\"radar\",\"style\":{\"width\":10,\"height\":10}}", "2");
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(2,{\"nativeViewId\":\"x1\",\"errMsg\":\"showNativeView:ok\"})", lastScript());
        FrameLayout empty = root.findViewWithTag("x1");
        assertEquals(0, empty.getChildCount());
        // a task on a view with no native view is never answered
        views.invokeNativeViewTask("{\"nativeViewId\":\"x1\",\"eventName\":\"takeCameraPhoto\"}", "3");
        assertTrue(lastScript().contains("invokeCallbackHandler(2,"));
    }
}
