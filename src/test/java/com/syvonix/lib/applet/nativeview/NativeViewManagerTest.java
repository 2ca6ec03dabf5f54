/*
 * Checks the native-view manager through a BridgeHost fixture. open() registers HostCamera under
 * "camera" and HostMapView under "map" in the config's native view class names, then builds a
 * page. Each test sends showNativeView, updateNativeView, invokeNativeViewTask and hideNativeView
 * either through callPage, the page's bridge, or through call, the service layer. The host classes
 * record their calls in the static calls list, which is cleared before each test. HostCamera keeps
 * the last camera callback in a static field so a test can fire camera events, and the scripts the
 * page evaluates are captured by the ScriptLog shadow.
 */
package com.syvonix.lib.applet.nativeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.interfaces.ICamera;
import com.syvonix.lib.applet.interfaces.INativeView;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.CameraParams;
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;
import com.syvonix.lib.applet.page.PageCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * A launched applet's page's native views (behind the sdk-key check), from the page's and
 * the service's calls, made by the host app's classes named in FinAppConfig.nativeViewClassNames;
 * the classes below play the host app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class NativeViewManagerTest {
    /**
     * Static because the host classes are named in the config rather than handed in by the test;
     * entries read "update none|params", "destroy <id>" or "create <type> for <appId>".
     */
    static final List<String> calls = new ArrayList<>();

    /** The host app's camera: a text view; its photo task answers with a path. */
    public static final class HostCamera implements ICamera {
        /**
         * Holds the callback from the latest onCreateCamera so the test can report init done on
         * the camera's behalf; each new camera overwrites it.
         */
        static ICamera.Callback callback;

        @Override
        public View onCreateCamera(Context context, CameraParams params, ShowNativeViewParams showParams, ICamera.Callback callback) {
            HostCamera.callback = callback;
            return new TextView(context);
        }

        @Override
        public void onUpdateCamera(Context context, CameraParams params, ShowNativeViewParams showParams, View view) {
            // Records whether the update carried camera params; the style-only update in the first
            // test arrives with none.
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
                // Answers the photo task at once with a fixed temp path, which becomes the task
                // call's answer.
                public void takeCameraPhoto(Map<String, ?> data, INativeView.ICallback cb) {
                    cb.onSuccess(Collections.singletonMap("tempImagePath", "/tmp/p.jpg"));
                }
                public void startCameraRecord(Map<String, ?> data, INativeView.ICallback cb) { }
                public void stopCameraRecord(Map<String, ?> data, INativeView.ICallback cb) { }
                // Fails with the requested zoom echoed back, so the test sees both that failure
                // data reaches the caller and that errMsg ends in ":fail".
                public void setCameraZoom(Map<String, ?> data, INativeView.ICallback cb) {
                    cb.onFail(Collections.singletonMap("zoom", data.get("zoom")));
                }
            };
        }
    }

    /** A view type of the host app's own, made with the applet's host. */
    public static final class HostMapView implements INativeView {
        private final Host host;

        /**
         * The test asserts that the app id recorded in onCreateView equals the BridgeHost's, which
         * shows this instance was given that applet's Host.
         */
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

    private BridgeHost host;
    private PageCore page;

    @Before
    public void open() throws Exception {
        calls.clear();
        host = new BridgeHost();
        Map<String, String> classes = new HashMap<>();
        classes.put("camera", HostCamera.class.getName());
        classes.put("map", HostMapView.class.getName());
        // Maps view types to host class names; a type missing from this map, such as "radar",
        // still gets a container but no child view.
        host.fixture.config.setNativeViewClassNames(classes);
        page = host.page();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Idles the main looper first so posted evaluations run, then returns the last script logged
     * for the page's WebView; it throws if none was logged.
     */
    private String lastScript() {
        ShadowLooper.idleMainLooper();
        List<String> scripts = ScriptLog.of((android.webkit.WebView) page.getPageWebView().getWebView());
        return scripts.get(scripts.size() - 1);
    }

    /**
     * Converts dp to pixels with Android's rounding, density times dp plus a half, then truncated:
     * at density 1.5, 200 dp gives 300.5, which becomes 300 px.
     */
    private int px(double dp) {
        return (int) (dp * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Test
    public void theHostsCameraIsShownRunsTasksAndIsHidden() throws Exception {
        // The answer echoes the view id with showNativeView:ok; the style's width, height and top
        // are dp values, and params go to the camera.
        assertEquals("{\"nativeViewId\":\"n1\",\"errMsg\":\"showNativeView:ok\"}", host.callPage("showNativeView",
                "{\"nativeViewId\":\"n1\",\"type\":\"camera\",\"style\":{\"width\":200,\"height\":100,\"top\":10},\"params\":{\"devicePosition\":\"back\"}}").toString());
        // The page tags the container with the nativeViewId; its parent must be visible, and the
        // host's view becomes the container's first child.
        FrameLayout container = page.findViewWithTag("n1");
        assertEquals(View.VISIBLE, ((View) container.getParent()).getVisibility());
        assertEquals(px(200), container.getLayoutParams().width);
        assertEquals(px(10), ((FrameLayout.LayoutParams) container.getLayoutParams()).topMargin);
        assertTrue(container.getChildAt(0) instanceof TextView);

        // Firing init done makes the page evaluate a subscribeHandler call for
        // custom_event_onNativeViewTask, with the event named camera_initdone and the data map
        // passed through.
        HostCamera.callback.onInitDone(Collections.singletonMap("maxZoom", 4));
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_onNativeViewTask',"
                + "{\"eventName\":\"camera_initdone\",\"nativeViewId\":\"n1\",\"data\":{\"maxZoom\":4}})", lastScript());

        // The eventName picks the EventHandler method, and takeCameraPhoto's success map comes
        // back as the call's answer.
        assertEquals("/tmp/p.jpg", host.callPage("invokeNativeViewTask", "{\"nativeViewId\":\"n1\",\"eventName\":\"takeCameraPhoto\"}").getString("tempImagePath"));
        // the service layer's task reaches the current page's native view; the host's failure is told
        JSONObject zoom = host.call("invokeNativeViewTask", "{\"nativeViewId\":\"n1\",\"eventName\":\"setCameraZoom\",\"data\":{\"zoom\":9}}");
        assertEquals(zoom.toString(), 9, zoom.getInt("zoom"));
        assertTrue(zoom.toString(), zoom.getString("errMsg").endsWith(":fail"));

        // Only width is given: the container's width becomes px(50), and HostCamera sees an update
        // without params.
        host.callPage("updateNativeView", "{\"nativeViewId\":\"n1\",\"style\":{\"width\":50}}");
        assertEquals(px(50), container.getLayoutParams().width);
        assertEquals("update none", calls.get(0));
        // Hiding calls onDestroyCamera with the id and detaches the container from its parent.
        assertEquals("{\"nativeViewId\":\"n1\",\"errMsg\":\"hideNativeView:ok\"}", host.callPage("hideNativeView", "{\"nativeViewId\":\"n1\"}").toString());
        assertEquals("destroy n1", calls.get(1));
        assertNull(container.getParent());
    }

    @Test
    public void aHostTypeIsMadeWithTheHostAndAnUnknownTypeStaysEmpty() throws Exception {
        host.callPage("showNativeView", "{\"nativeViewId\":\"m1\",\"type\":\"map\",\"style\":{\"width\":10,\"height\":10}}");
        assertEquals("create map for " + host.getAppId(), calls.get(0));
        // An unregistered type still answers ok and leaves an empty container tagged with its id.
        assertEquals("showNativeView:ok", host.callPage("showNativeView", "{\"nativeViewId\":\"x1\",\"type\":\"radar\",\"style\":{\"width\":10,\"height\":10}}").getString("errMsg"));
        FrameLayout empty = page.findViewWithTag("x1");
        assertEquals(0, empty.getChildCount());
        // a task on a view with no native view is never answered
        int task = host.startPage("invokeNativeViewTask", "{\"nativeViewId\":\"x1\",\"eventName\":\"takeCameraPhoto\"}");
        assertNull(host.pageAnswer(task));
    }
}
