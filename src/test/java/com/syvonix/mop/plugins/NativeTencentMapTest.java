package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.syvonix.lib.applet.api.ApiHost;
import com.syvonix.lib.applet.api.LegacyBridgeHost;
import com.syvonix.lib.applet.api.RecordingCallback;
import com.syvonix.lib.applet.main.host.HostLaunchTask;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.page.PageStack;
import com.syvonix.lib.applet.page.PageStackTest;
import com.syvonix.lib.applet.sdk.event.helper.EventHelper;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import kotlin.Triple;

/**
 * The native map component on Tencent's map (stubs/tencent-map), with UsingMap.TENCENT and its
 * privacy consent set as a host app would set them. Behind the sdk-key check as NativeMapTest (whose
 * RuntimeMapView plays the runtime's map view).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTencentMapTest {
    private static final String MAP = "{\"mapId\":\"b1\",\"latitude\":39.915,\"longitude\":116.404,\"scale\":12,"
            + "\"style\":{\"width\":300,\"height\":400},"
            + "\"markers\":[{\"id\":1,\"latitude\":39.915,\"longitude\":116.404},{\"id\":2,\"latitude\":39.93,\"longitude\":116.42}]}";

    private static void tencent(android.content.Context context) {
        MapPrivacyPrefs.setTencentMapAgreePrivacy(context, true);
        MapPrivacyPrefs.setUsingMap(context, MapSDKInitializer.UsingMap.TENCENT);
    }

    private static Object publish(com.syvonix.lib.applet.main.host.Host host, NativeMapTest.RuntimeMapView runtime, String event, String data) {
        EventHelper.INSTANCE.publish(host, event, data, "c1", runtime, null);
        shadowOf(Looper.getMainLooper()).idle();
        return runtime.last();
    }

    private static JSONObject task(LegacyBridgeHost host, String eventName, String data) throws Exception {
        return host.call("invokeMapTask", "{\"mapId\":\"b1\",\"eventName\":\"" + eventName + "\",\"data\":" + data + "}");
    }

    @Test
    public void aTencentMapIsInsertedAndAnswersItsTasks() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        tencent(host.getActivity());
        NativeMapTest.RuntimeMapView runtime = new NativeMapTest.RuntimeMapView(host.getActivity());
        Triple<?, ?, ?> answer = (Triple<?, ?, ?>) publish(host, runtime, "insertNativeMap", MAP);
        assertTrue(answer.getSecond() instanceof com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment);
        com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment fragment = (com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment) answer.getSecond();
        TencentMap map = fragment.getMap();
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        assertEquals(2, map.getMarkers().size());

        assertEquals(12.0, task(host, "getScale", "{}").getDouble("scale"), 1e-6);
        assertEquals(116.404, task(host, "getCenterLocation", "{}").getDouble("longitude"), 1e-9);
        JSONObject onScreen = task(host, "toScreenLocation", "{\"latitude\":39.93,\"longitude\":116.42}");
        JSONObject back = task(host, "fromScreenLocation", "{\"x\":" + onScreen.getInt("x") + ",\"y\":" + onScreen.getInt("y") + "}");
        assertEquals(39.93, back.getDouble("latitude"), 1e-3);

        task(host, "addMarkers", "{\"markers\":[{\"id\":3,\"latitude\":39.92,\"longitude\":116.41}]}");
        assertEquals(3, fragment.getMarkers().size());
        task(host, "removeMarkers", "{\"markerIds\":[1]}");
        assertEquals(2, fragment.getMarkers().size());

        publish(host, runtime, "updateNativeMap", "{\"mapId\":\"b1\",\"circles\":[{\"latitude\":39.9,\"longitude\":116.4,\"radius\":300}],"
                + "\"polyline\":[{\"points\":[{\"latitude\":39.9,\"longitude\":116.4},{\"latitude\":39.91,\"longitude\":116.41}],\"arrowLine\":true}]}");
        assertEquals(2, map.getOverlays().size());

        task(host, "includePoints", "{\"points\":[{\"latitude\":30.0,\"longitude\":110.0},{\"latitude\":31.0,\"longitude\":111.0}]}");
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new com.tencent.tencentmap.mapsdk.maps.model.LatLng(30.0, 110.0)));
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject mapEvent(ShadowWebView page) throws Exception {
        String js = page.getLastEvaluatedJavascript();
        String prefix = "javascript:FinChatJSBridge.subscribeHandler('custom_event_onMapTask',";
        assertTrue(js, js.startsWith(prefix));
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    @Test
    public void theTencentMapsTapsAndCalloutsReachThePage() throws Exception {
        RecordingHost host = com.syvonix.lib.applet.page.PageCoreTest.host();
        PageStack pages = PageStackTest.stackOf(host);
        host.container = pages;
        new HostLaunchTask(host, "appLaunch", "{\"url\":\"/pages/index\"}", false, new RecordingCallback()).invoke();
        new ApiHost(host, null).initialize();
        tencent(host.getActivity());
        NativeMapTest.RuntimeMapView runtime = new NativeMapTest.RuntimeMapView(host.getActivity());
        String withCallout = MAP.replace("{\"id\":1,\"latitude\":39.915,\"longitude\":116.404}",
                "{\"id\":1,\"latitude\":39.915,\"longitude\":116.404,\"callout\":{\"content\":\"Gate\",\"display\":\"ALWAYS\"}}");
        Triple<?, ?, ?> answer = (Triple<?, ?, ?>) publish(host, runtime, "insertNativeMap", withCallout);
        ShadowWebView page = shadowOf((android.webkit.WebView) pages.getCurrentPage().getPageWebView().getWebView());
        assertEquals("updated", mapEvent(page).getString("eventName"));

        SupportMapFragment fragment = (SupportMapFragment) answer.getSecond();
        TencentMap map = fragment.getMap();
        View view = fragment.getView();
        Point marker = map.getProjection().toScreenLocation(new com.tencent.tencentmap.mapsdk.maps.model.LatLng(39.93, 116.42));
        tap(view, marker.x, marker.y - 5);
        JSONObject markerTap = mapEvent(page);
        assertEquals("markertap", markerTap.getString("eventName"));
        assertEquals(2, markerTap.getJSONObject("detail").getLong("markerId"));

        tap(view, 3, 3);
        JSONObject tapped = mapEvent(page);
        assertEquals("tap", tapped.getString("eventName"));

        // A callout shown always is drawn by the marker handler's adapter; a tap on it is callouttap.
        Marker gate = null;
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().latitude == 39.915) gate = m;
        }
        assertTrue(gate.isInfoWindowShown());
        View bubble = gate.getInfoWindowView();
        Point g = map.getProjection().toScreenLocation(gate.getPosition());
        tap(view, g.x, g.y - gate.getOptions().getIcon().getBitmap().getHeight() * gate.getOptions().getAnchorV() - bubble.getHeight() / 2f);
        JSONObject calloutTap = mapEvent(page);
        assertEquals("callouttap", calloutTap.getString("eventName"));
        assertEquals(1, calloutTap.getJSONObject("detail").getLong("markerId"));
    }
}
