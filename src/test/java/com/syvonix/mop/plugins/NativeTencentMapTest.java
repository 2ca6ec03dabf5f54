/*
 * Runs the same page calls and service tasks as NativeMapTest against Tencent's map. Each test
 * stores Tencent privacy consent and UsingMap.TENCENT on the application before its BridgeHost is
 * made. It reuses NativeMapTest's static helpers to insert a map, wait for its fragment, read the
 * page's map events and tap the map. The checks cover the camera, screen-to-map conversion,
 * markers, overlays, includePoints, taps, marker taps and always-shown callouts.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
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

/**
 * The native map component on Tencent's map (stubs/tencent-map), with UsingMap.TENCENT and its
 * privacy consent set as a host app would set them, on a launched applet as NativeMapTest (the
 * page's map calls, the service's tasks, the map's events read from the page's web view).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class NativeTencentMapTest {
    /**
     * Map "b1" with markers 1 and 2 and no left or top in its style; one test replaces marker 1's
     * exact JSON to add a callout.
     */
    private static final String MAP = "{\"mapId\":\"b1\",\"latitude\":39.915,\"longitude\":116.404,\"scale\":12,"
            + "\"style\":{\"width\":300,\"height\":400},"
            + "\"markers\":[{\"id\":1,\"latitude\":39.915,\"longitude\":116.404},{\"id\":2,\"latitude\":39.93,\"longitude\":116.42}]}";
    private BridgeHost host;

    @Before
    public void openTheApplet() throws Exception {
        // Both preferences are stored before the host is made, so they are already in place when
        // the applet launches.
        MapPrivacyPrefs.setTencentMapAgreePrivacy(RuntimeEnvironment.getApplication(), true);
        MapPrivacyPrefs.setUsingMap(RuntimeEnvironment.getApplication(), MapSDKInitializer.UsingMap.TENCENT);
        host = new BridgeHost();
    }

    @After
    public void close() {
        // Closes the applet after every test.
        host.close();
    }

    private JSONObject task(String eventName, String data) throws Exception {
        // Like NativeMapTest's task, but aimed at map "b1".
        return host.call("invokeMapTask", "{\"mapId\":\"b1\",\"eventName\":\"" + eventName + "\",\"data\":" + data + "}");
    }

    @Test
    public void aTencentMapIsInsertedAndAnswersItsTasks() throws Exception {
        assertEquals("insertNativeMap:ok", NativeMapTest.page(host, "insertNativeMap", MAP));
        // With Tencent chosen, the fragment tagged "b1" is the plug-in's TencentMapFragment, which
        // also keeps the plug-in's own marker list.
        com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment fragment = (com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment) NativeMapTest.map(host, "b1");
        TencentMap map = fragment.getMap();
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        // Both markers from the params are on the map.
        assertEquals(2, map.getMarkers().size());

        // A looser tolerance of 1e-6 than the AMap test's 0.0 is used for the scale here.
        assertEquals(12.0, task("getScale", "{}").getDouble("scale"), 1e-6);
        assertEquals(116.404, task("getCenterLocation", "{}").getDouble("longitude"), 1e-9);
        // A round trip through integer screen pixels, so the way back is checked to within 1e-3.
        JSONObject onScreen = task("toScreenLocation", "{\"latitude\":39.93,\"longitude\":116.42}");
        JSONObject back = task("fromScreenLocation", "{\"x\":" + onScreen.getInt("x") + ",\"y\":" + onScreen.getInt("y") + "}");
        assertEquals(39.93, back.getDouble("latitude"), 1e-3);

        task("addMarkers", "{\"markers\":[{\"id\":3,\"latitude\":39.92,\"longitude\":116.41}]}");
        // The fragment's marker list grows from 2 to 3, then shrinks to 2 when marker 1 is
        // removed.
        assertEquals(3, fragment.getMarkers().size());
        task("removeMarkers", "{\"markerIds\":[1]}");
        assertEquals(2, fragment.getMarkers().size());

        // The update adds one circle and one polyline with an arrow.
        NativeMapTest.page(host, "updateNativeMap", "{\"mapId\":\"b1\",\"circles\":[{\"latitude\":39.9,\"longitude\":116.4,\"radius\":300}],"
                + "\"polyline\":[{\"points\":[{\"latitude\":39.9,\"longitude\":116.4},{\"latitude\":39.91,\"longitude\":116.41}],\"arrowLine\":true}]}");
        // One circle and one polyline make two overlays.
        assertEquals(2, map.getOverlays().size());

        task("includePoints", "{\"points\":[{\"latitude\":30.0,\"longitude\":110.0},{\"latitude\":31.0,\"longitude\":111.0}]}");
        // After includePoints the southwest point lies inside the visible region.
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new com.tencent.tencentmap.mapsdk.maps.model.LatLng(30.0, 110.0)));
    }

    @Test
    public void theTencentMapsTapsAndCalloutsReachThePage() throws Exception {
        // Marker 1 gets an always-shown callout.
        String withCallout = MAP.replace("{\"id\":1,\"latitude\":39.915,\"longitude\":116.404}",
                "{\"id\":1,\"latitude\":39.915,\"longitude\":116.404,\"callout\":{\"content\":\"Gate\",\"display\":\"ALWAYS\"}}");
        assertEquals("insertNativeMap:ok", NativeMapTest.page(host, "insertNativeMap", withCallout));
        SupportMapFragment fragment = (SupportMapFragment) NativeMapTest.map(host, "b1");
        BridgeHost.idleUntil(() -> !NativeMapTest.mapEvents(host).isEmpty());
        // The page's first event after the insert is "updated".
        assertEquals("updated", NativeMapTest.mapEvents(host).get(0).getString("eventName"));

        TencentMap map = fragment.getMap();
        View view = fragment.getView();
        // 5 px above marker 2's anchor point, inside its icon.
        Point marker = map.getProjection().toScreenLocation(new com.tencent.tencentmap.mapsdk.maps.model.LatLng(39.93, 116.42));
        JSONObject markerTap = NativeMapTest.tap(host, view, marker.x, marker.y - 5);
        assertEquals("markertap", markerTap.getString("eventName"));
        assertEquals(2, markerTap.getJSONObject("detail").getLong("markerId"));

        // (3, 3) is near the map's corner, away from the markers, so the tap is a plain map tap.
        JSONObject tapped = NativeMapTest.tap(host, view, 3, 3);
        assertEquals("tap", tapped.getString("eventName"));

        // A callout shown always is drawn by the marker handler's adapter; a tap on it is callouttap.
        Marker gate = null;
        // Marker 1 is found by its exact latitude of 39.915.
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().latitude == 39.915) gate = m;
        }
        assertTrue(gate.isInfoWindowShown());
        View bubble = gate.getInfoWindowView();
        Point g = map.getProjection().toScreenLocation(gate.getPosition());
        // Tencent's icon height is read from its bitmap; the point is the middle of the bubble,
        // above the icon's top.
        JSONObject calloutTap = NativeMapTest.tap(host, view, g.x, g.y - gate.getOptions().getIcon().getBitmap().getHeight() * gate.getOptions().getAnchorV() - bubble.getHeight() / 2f);
        assertEquals("callouttap", calloutTap.getString("eventName"));
        // The callout tap names marker 1, the marker that owns the callout.
        assertEquals(1, calloutTap.getJSONObject("detail").getLong("markerId"));
    }
}
