/*
 * Each test stores Baidu consent and the BAIDU map choice, opens an applet, then drives the native
 * map through NativeMapTest's helpers: page inserts, updates and marker callouts, invokeMapTask
 * tasks through task, and taps on the fragment's map view whose events reach the page. Assertions
 * read the resulting state straight from the BaiduMapFragment and its BaiduMap: zoom, camera
 * target and bounds, marker and polyline counts, and the pixels of a callout bitmap. The last test
 * builds a fragment and marker without an applet to check what CalloutViewFactory returns when no
 * cover can be inserted.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.SupportMapFragment;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The native map component on Baidu's map (stubs/baidu-map), the provider the app itself chooses:
 * a granted SDK start has ObviNexPlugin agree Baidu's privacy terms and set UsingMap.BAIDU, which
 * these tests set as that start would have. On a launched applet as NativeMapTest (the page's map
 * calls, the service's tasks, the map's events read from the page's web view).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class NativeBaiduMapTest {
    /**
     * Map b1 is centred on marker 1's point at scale 12, with marker 2 north-east of it; the tests
     * refer to both markers by id.
     */
    private static final String MAP = "{\"mapId\":\"b1\",\"latitude\":39.915,\"longitude\":116.404,\"scale\":12,"
            + "\"style\":{\"width\":300,\"height\":400},"
            + "\"markers\":[{\"id\":1,\"latitude\":39.915,\"longitude\":116.404},{\"id\":2,\"latitude\":39.93,\"longitude\":116.42}]}";
    private BridgeHost host;

    @Before
    public void openTheApplet() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        MapPrivacyPrefs.setBaiduMapAgreePrivacy(context, true);
        MapPrivacyPrefs.setBaiduLocationAgreePrivacy(context, true);
        // Stored before the BridgeHost is built, so the applet opens with Baidu already chosen and
        // agreed.
        MapPrivacyPrefs.setUsingMap(context, MapSDKInitializer.UsingMap.BAIDU);
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    private JSONObject task(String eventName, String data) throws Exception {
        // Wraps a task for map b1 in invokeMapTask; data is spliced in as raw text, so it must
        // already be a JSON value.
        return host.call("invokeMapTask", "{\"mapId\":\"b1\",\"eventName\":\"" + eventName + "\",\"data\":" + data + "}");
    }

    @Test
    public void theAppsBaiduMapIsInsertedAndAnswersItsTasks() throws Exception {
        assertEquals("insertNativeMap:ok", NativeMapTest.page(host, "insertNativeMap", MAP));
        com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment fragment = (com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment) NativeMapTest.map(host, "b1");
        BaiduMap map = fragment.getBaiduMap();
        // Baidu's zoom is one level above the page's scale.
        assertEquals(13f, map.getMapStatus().zoom, 0f);

        // getScale undoes the shift by one level: zoom 13 − 1 = 12.
        assertEquals(12.0, task("getScale", "{}").getDouble("scale"), 1e-6);
        assertEquals(116.404, task("getCenterLocation", "{}").getDouble("longitude"), 1e-9);
        JSONObject onScreen = task("toScreenLocation", "{\"latitude\":39.93,\"longitude\":116.42}");
        // Projects marker 2's point to pixels and back; whole-pixel rounding is why latitude is
        // only checked to 1e-3.
        JSONObject back = task("fromScreenLocation", "{\"x\":" + onScreen.getInt("x") + ",\"y\":" + onScreen.getInt("y") + "}");
        assertEquals(39.93, back.getDouble("latitude"), 1e-3);

        assertEquals("invokeMapTask:ok", task("addMarkers", "{\"markers\":[{\"id\":3,\"latitude\":39.92,\"longitude\":116.41}]}").getString("errMsg"));
        assertEquals(3, fragment.getMarkers().size());
        // Removing id 1 leaves marker 2 and the added marker 3.
        task("removeMarkers", "{\"markerIds\":[1]}");
        assertEquals(2, fragment.getMarkers().size());

        task("includePoints", "{\"points\":[{\"latitude\":30.0,\"longitude\":110.0},{\"latitude\":31.0,\"longitude\":111.0}]}");
        // The camera centres between the two points, (30.0 + 31.0) / 2 = 30.5, and the bounds must
        // hold the south-west one.
        assertEquals(30.5, map.getMapStatus().target.latitude, 1e-9);
        assertTrue(map.getMapStatus().bound.contains(new com.baidu.mapapi.model.LatLng(30.0, 110.0)));

        // A solid arrow line with an empty colour list takes its own colour.
        assertEquals("updateNativeMap:ok", NativeMapTest.page(host, "updateNativeMap", "{\"mapId\":\"b1\",\"polyline\":[{\"points\":[{\"latitude\":39.9,\"longitude\":116.4},"
                + "{\"latitude\":39.92,\"longitude\":116.43}],\"color\":\"#0000FF\",\"colorList\":[],\"arrowLine\":true}]}"));
        // Only the count is checked here, not the colour the line is drawn in.
        assertEquals(1, fragment.getPolylines().size());
    }

    @Test
    public void theBaiduMapsTapsReachThePage() throws Exception {
        assertEquals("insertNativeMap:ok", NativeMapTest.page(host, "insertNativeMap", MAP));
        SupportMapFragment fragment = (SupportMapFragment) NativeMapTest.map(host, "b1");
        // The page's first map event is updated; the test waits for it before tapping so the
        // events that follow come in order.
        BridgeHost.idleUntil(() -> !NativeMapTest.mapEvents(host).isEmpty());
        assertEquals("updated", NativeMapTest.mapEvents(host).get(0).getString("eventName"));

        BaiduMap map = fragment.getBaiduMap();
        View view = fragment.getMapView();
        Point marker = map.getProjection().toScreenLocation(new com.baidu.mapapi.model.LatLng(39.93, 116.42));
        // Taps 5 pixels above marker 2's projected point, where its icon is expected, and the
        // event must carry markerId 2.
        JSONObject markerTap = NativeMapTest.tap(host, view, marker.x, marker.y - 5);
        assertEquals("markertap", markerTap.getString("eventName"));
        assertEquals(2, markerTap.getJSONObject("detail").getLong("markerId"));

        // A point near the view's corner hits no marker and must arrive as a plain tap.
        JSONObject tapped = NativeMapTest.tap(host, view, 3, 3);
        assertEquals("tap", tapped.getString("eventName"));
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which the pixel checks below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMarkersCustomCalloutShowsThePagesCovers() throws Exception {
        // Gives marker 1 a custom callout shown always, so its info window is built from the
        // page's covers.
        String map = MAP.replace("{\"id\":1,\"latitude\":39.915,\"longitude\":116.404}",
                "{\"id\":1,\"latitude\":39.915,\"longitude\":116.404,\"customCallout\":{\"display\":\"ALWAYS\"}}");
        assertEquals("insertNativeMap:ok", NativeMapTest.page(host, "insertNativeMap", map));
        // the page's callout for marker 1: a 120x40 text cover, white on blue
        String callout = "{\"mapId\":\"b1\",\"customCallout\":[{\"markerId\":1,\"covers\":[{\"event\":\"insertTextView\",\"params\":"
                + "{\"viewId\":\"c1\",\"position\":{\"left\":0,\"top\":0,\"width\":120,\"height\":40},\"style\":{\"bgColor\":\"#336699\"},"
                + "\"label\":{\"content\":\"Gate 1\",\"color\":\"#ffffff\",\"fontSize\":20}}}]}]}";
        assertEquals("updateNativeMapMarkers:ok", NativeMapTest.page(host, "updateNativeMapMarkers", callout));
        com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment fragment = (com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment) NativeMapTest.map(host, "b1");
        // Index 0 is marker 1, first in MAP's list; its info window's bitmap is the rendered
        // callout.
        android.graphics.Bitmap shown = fragment.getMarkers().get(0).getInfoWindow().getBitmapDescriptor().getBitmap();
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        // The cover's 120 x 40 is scaled by the screen density and rounded; at density 2 that is
        // 240 x 80 pixels.
        assertEquals(Math.round(120 * density), shown.getWidth());
        assertEquals(Math.round(40 * density), shown.getHeight());
        // A pixel just inside the corner must be the opaque background 0xff336699.
        assertEquals(0xff336699, shown.getPixel(1, 1));
        int white = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                if (shown.getPixel(x, y) == 0xffffffff) white++;
            }
        }
        // More than 20 white pixels show the white label was drawn over the blue.
        assertTrue("no text drawn", white > 20);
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
        // A marker with an empty customCallout, matched to the callouts above by id 1.
        com.syvonix.mop.plugins.maps.map.model.Marker marker =
                gson.fromJson("{\"id\":1,\"customCallout\":{}}", com.syvonix.mop.plugins.maps.map.model.Marker.class);
        android.content.Context context = RuntimeEnvironment.getApplication();
        // With true as the flag an empty placeholder comes back, minimum width 1 and no children;
        // with false the factory returns null.
        View placeholder = com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory.createInfoWindow(context, null, map, marker, true, null);
        assertEquals(1, placeholder.getMinimumWidth());
        assertEquals(0, ((android.view.ViewGroup) placeholder).getChildCount());
        assertNull(com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory.createInfoWindow(context, null, map, marker, false, null));
    }
}
