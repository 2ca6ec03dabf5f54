package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.SupportMapFragment;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import kotlin.Triple;

/**
 * The native map component on Baidu's map (stubs/baidu-map), the provider the app itself chooses:
 * a granted SDK start has ObviNexPlugin agree Baidu's privacy terms and set UsingMap.BAIDU, which
 * these tests set as that start would have. Behind the sdk-key check as NativeMapTest (whose
 * RuntimeMapView plays the runtime's map view).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeBaiduMapTest {
    private static final String MAP = "{\"mapId\":\"b1\",\"latitude\":39.915,\"longitude\":116.404,\"scale\":12,"
            + "\"style\":{\"width\":300,\"height\":400},"
            + "\"markers\":[{\"id\":1,\"latitude\":39.915,\"longitude\":116.404},{\"id\":2,\"latitude\":39.93,\"longitude\":116.42}]}";

    private static void baiduAsTheAppSetsIt(android.content.Context context) {
        MapPrivacyPrefs.setBaiduMapAgreePrivacy(context, true);
        MapPrivacyPrefs.setBaiduLocationAgreePrivacy(context, true);
        MapPrivacyPrefs.setUsingMap(context, MapSDKInitializer.UsingMap.BAIDU);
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
    public void theAppsBaiduMapIsInsertedAndAnswersItsTasks() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        baiduAsTheAppSetsIt(host.getActivity());
        NativeMapTest.RuntimeMapView runtime = new NativeMapTest.RuntimeMapView(host.getActivity());
        Triple<?, ?, ?> answer = (Triple<?, ?, ?>) publish(host, runtime, "insertNativeMap", MAP);
        assertTrue(answer.getSecond() instanceof com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment);
        BaiduMap map = ((SupportMapFragment) answer.getSecond()).getBaiduMap();
        // Baidu's zoom is one level above the page's scale.
        assertEquals(13f, map.getMapStatus().zoom, 0f);

        assertEquals(12.0, task(host, "getScale", "{}").getDouble("scale"), 1e-6);
        assertEquals(116.404, task(host, "getCenterLocation", "{}").getDouble("longitude"), 1e-9);
        JSONObject onScreen = task(host, "toScreenLocation", "{\"latitude\":39.93,\"longitude\":116.42}");
        JSONObject back = task(host, "fromScreenLocation", "{\"x\":" + onScreen.getInt("x") + ",\"y\":" + onScreen.getInt("y") + "}");
        assertEquals(39.93, back.getDouble("latitude"), 1e-3);

        assertEquals("invokeMapTask:ok", task(host, "addMarkers", "{\"markers\":[{\"id\":3,\"latitude\":39.92,\"longitude\":116.41}]}").getString("errMsg"));
        com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment fragment = (com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment) answer.getSecond();
        assertEquals(3, fragment.getMarkers().size());
        task(host, "removeMarkers", "{\"markerIds\":[1]}");
        assertEquals(2, fragment.getMarkers().size());

        task(host, "includePoints", "{\"points\":[{\"latitude\":30.0,\"longitude\":110.0},{\"latitude\":31.0,\"longitude\":111.0}]}");
        assertEquals(30.5, map.getMapStatus().target.latitude, 1e-9);
        assertTrue(map.getMapStatus().bound.contains(new com.baidu.mapapi.model.LatLng(30.0, 110.0)));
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
    public void theBaiduMapsTapsReachThePage() throws Exception {
        RecordingHost host = com.syvonix.lib.applet.page.PageCoreTest.host();
        PageStack pages = PageStackTest.stackOf(host);
        host.container = pages;
        new HostLaunchTask(host, "appLaunch", "{\"url\":\"/pages/index\"}", false, new RecordingCallback()).invoke();
        new ApiHost(host, null).initialize();
        baiduAsTheAppSetsIt(host.getActivity());
        NativeMapTest.RuntimeMapView runtime = new NativeMapTest.RuntimeMapView(host.getActivity());
        Triple<?, ?, ?> answer = (Triple<?, ?, ?>) publish(host, runtime, "insertNativeMap", MAP);
        ShadowWebView page = shadowOf((android.webkit.WebView) pages.getCurrentPage().getPageWebView().getWebView());
        assertEquals("updated", mapEvent(page).getString("eventName"));

        SupportMapFragment fragment = (SupportMapFragment) answer.getSecond();
        BaiduMap map = fragment.getBaiduMap();
        View view = fragment.getMapView();
        Point marker = map.getProjection().toScreenLocation(new com.baidu.mapapi.model.LatLng(39.93, 116.42));
        tap(view, marker.x, marker.y - 5);
        JSONObject markerTap = mapEvent(page);
        assertEquals("markertap", markerTap.getString("eventName"));
        assertEquals(2, markerTap.getJSONObject("detail").getLong("markerId"));

        tap(view, 3, 3);
        JSONObject tapped = mapEvent(page);
        assertEquals("tap", tapped.getString("eventName"));
    }

    @Test
    @Config(shadows = NativeMapTest.ScriptLog.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMarkersCustomCalloutShowsThePagesCoversOnALaunchedApplet() throws Exception {
        try (LaunchedApplet applet = new LaunchedApplet()) {
            baiduAsTheAppSetsIt(applet.app);
            String map = MAP.replace("{\"id\":1,\"latitude\":39.915,\"longitude\":116.404}",
                    "{\"id\":1,\"latitude\":39.915,\"longitude\":116.404,\"customCallout\":{\"display\":\"ALWAYS\"}}");
            assertEquals("insertNativeMap:ok", applet.answer(applet.pageCall("insertNativeMap", map)).getString("errMsg"));
            // the page's callout for marker 1: a 120x40 text cover, white on blue
            String callout = "{\"mapId\":\"b1\",\"customCallout\":[{\"markerId\":1,\"covers\":[{\"event\":\"insertTextView\",\"params\":"
                    + "{\"viewId\":\"c1\",\"position\":{\"left\":0,\"top\":0,\"width\":120,\"height\":40},\"style\":{\"bgColor\":\"#336699\"},"
                    + "\"label\":{\"content\":\"Gate 1\",\"color\":\"#ffffff\",\"fontSize\":20}}}]}]}";
            assertEquals("updateNativeMapMarkers:ok", applet.answer(applet.pageCall("updateNativeMapMarkers", callout)).getString("errMsg"));
            com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment fragment = null;
            for (androidx.fragment.app.Fragment f : applet.activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment) fragment = (com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment) f;
            }
            android.graphics.Bitmap shown = fragment.getMarkers().get(0).getInfoWindow().getBitmapDescriptor().getBitmap();
            float density = applet.app.getResources().getDisplayMetrics().density;
            assertEquals(Math.round(120 * density), shown.getWidth());
            assertEquals(Math.round(40 * density), shown.getHeight());
            assertEquals(0xff336699, shown.getPixel(1, 1));
            int white = 0;
            for (int x = 0; x < shown.getWidth(); x++) {
                for (int y = 0; y < shown.getHeight(); y++) {
                    if (shown.getPixel(x, y) == 0xffffffff) white++;
                }
            }
            assertTrue("no text drawn", white > 20);
        }
    }

    @Test
    public void aCustomCalloutWithoutACoverThatCanBeInsertedKeepsTheEmptyPlaceholder() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment map = new com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment();
        // a cover under a parent the callout lacks, and a kind of cover a callout can't hold
        map.setCustomCallouts(java.util.List.of(gson.fromJson("{\"markerId\":1,\"covers\":["
                + "{\"event\":\"insertTextView\",\"params\":{\"viewId\":\"c1\",\"parentId\":\"none\"}},"
                + "{\"event\":\"insertVideoPlayer\",\"params\":{\"viewId\":\"c2\"}}]}",
                com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams.class)));
        com.syvonix.mop.plugins.maps.map.model.Marker marker =
                gson.fromJson("{\"id\":1,\"customCallout\":{}}", com.syvonix.mop.plugins.maps.map.model.Marker.class);
        android.content.Context context = RuntimeEnvironment.getApplication();
        View placeholder = com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory.createInfoWindow(context, null, map, marker, true, null);
        assertEquals(1, placeholder.getMinimumWidth());
        assertEquals(0, ((android.view.ViewGroup) placeholder).getChildCount());
        assertNull(com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory.createInfoWindow(context, null, map, marker, false, null));
    }
}
