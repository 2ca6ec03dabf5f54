/*
 * Robolectric tests that drive a launched applet through the page's map calls (insertNativeMap,
 * updateNativeMap, updateNativeMapMarkers, removeNativeMap) and the service's invokeMapTask. Each
 * test then checks the resulting AMap state, the answers' errMsg texts and the events the page's
 * web view received. Every test gets a fresh BridgeHost with AMap privacy consent granted, and
 * closes it afterwards. The static helpers page, map, mapEvents and tap are also used by the
 * Tencent map tests, so their behaviour is shared by both files. Most tests call insertMap first,
 * because task always targets the map "m1".
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The native map component (AMap, on stubs/amap-map) on a launched applet (BridgeHost): the page's
 * map calls go through its NativeMapView to the maps plug-in (MapPlugin registers its receiver
 * when the applet's ApiHost makes the plug-ins), the map is placed in the page, invokeMapTask is
 * the service's call, and the map's events are read from the scripts the page's web view is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class NativeMapTest {
    /**
     * Map "m1" at 39.9/116.4, scale 12, in a 300 x 400 box, with markers 1 and 2 (so ids sums to
     * 3). Several tests edit this text with String.replace ("m1", "}]}", "\"markers\"" and marker
     * 1's exact JSON), so a change to its wording changes what those tests build.
     */
    private static final String MAP = "{\"mapId\":\"m1\",\"latitude\":39.9,\"longitude\":116.4,\"scale\":12,"
            + "\"style\":{\"left\":0,\"top\":0,\"width\":300,\"height\":400},"
            + "\"markers\":[{\"id\":1,\"latitude\":39.9,\"longitude\":116.4},{\"id\":2,\"latitude\":39.95,\"longitude\":116.45}]}";
    /**
     * Scripts starting with this prefix carry one map event; mapEvents parses what follows it,
     * minus the script's last character, as the event's JSON.
     */
    private static final String MAP_EVENT = "javascript:FinChatJSBridge.subscribeHandler('custom_event_onMapTask',";
    /**
     * A new host per test, made in openTheApplet and closed in close.
     */
    private BridgeHost host;

    /**
     * The host is made first because the consent is stored against its activity.
     */
    @Before
    public void openTheApplet() throws Exception {
        host = new BridgeHost();
        // The three consent flags are set before any map is inserted, so each test's
        // insertNativeMap runs with consent given.
        MapPrivacyPrefs.setAmapAgreePrivacy(host.getActivity(), true, true, true);
    }

    /**
     * Runs after every test, including failed ones, so no applet outlives its test.
     */
    @After
    public void close() {
        host.close();
    }

    /** A page call of the map component; its errMsg. */
    static String page(BridgeHost host, String name, String params) throws Exception {
        // Only the errMsg is returned, for example "insertNativeMap:ok" or "updateNativeMap:fail
        // error mapId".
        return host.callPage(name, params).getString("errMsg");
    }

    /** The page's map [mapId], once its fragment is placed. */
    static Fragment map(BridgeHost host, String mapId) throws Exception {
        // Fragments are tagged with their mapId, so this waits until the insert has placed the
        // fragment before reading it.
        BridgeHost.idleUntil(() -> host.getActivity().getSupportFragmentManager().findFragmentByTag(mapId) != null);
        return host.getActivity().getSupportFragmentManager().findFragmentByTag(mapId);
    }

    /** The map events the page's script got so far, their JSON. */
    static List<JSONObject> mapEvents(BridgeHost host) {
        List<JSONObject> events = new ArrayList<>();
        // ScriptLog, installed as a shadow by @Config, records every script given to the page's
        // web view. The list is rebuilt from the start on each call, so it holds all events so
        // far, in order, and callers compare sizes to find new ones.
        for (String js : ScriptLog.of((WebView) host.page().getPageWebView().getWebView())) {
            try {
                // For example, prefix + {"mapId":"m1","eventName":"tap",...} + one closing
                // character yields the object between them.
                if (js.startsWith(MAP_EVENT)) events.add(new JSONObject(js.substring(MAP_EVENT.length(), js.length() - 1)));
            } catch (org.json.JSONException e) {
                // A payload that isn't JSON fails the test, with the whole script as the message.
                throw new AssertionError(js, e);
            }
        }
        return events;
    }

    /** A tap on [view] at (x, y); the map event it gave the page. */
    static JSONObject tap(BridgeHost host, View view, float x, float y) throws Exception {
        // Counted before the touch, so the assertion below proves that this tap added an event.
        int before = mapEvents(host).size();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The map's work posted to the main looper runs here, so the event's script has been
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> events = mapEvents(host);
        assertTrue("no map event", events.size() > before);
        // Only the newest event is returned, even if the tap produced several.
        return events.get(events.size() - 1);
    }

    /**
     * The map must report insertNativeMap:ok before its fragment is looked up; the fragment is a
     * SupportMapFragment whose AMap is returned.
     */
    private AMap insertMap() throws Exception {
        assertEquals("insertNativeMap:ok", page(host, "insertNativeMap", MAP));
        return ((SupportMapFragment) map(host, "m1")).getMap();
    }

    private JSONObject task(String eventName, String data) throws Exception {
        // data is placed into the JSON unquoted, so callers pass JSON text such as "{}"; eventName
        // is placed inside quotes as given.
        return host.call("invokeMapTask", "{\"mapId\":\"m1\",\"eventName\":\"" + eventName + "\",\"data\":" + data + "}");
    }

    /**
     * Adds the ids of the plug-in's marker models attached to each on-screen marker, as a short
     * check of which markers remain. With markers 1, 2 and 3 the sum is 6; with only 2 it is 2.
     */
    private static int ids(AMap map) {
        int sum = 0;
        for (Marker m : map.getMapScreenMarkers()) {
            sum += ((com.syvonix.mop.plugins.maps.map.model.Marker) m.getObject()).getId().intValue();
        }
        return sum;
    }

    @Test
    public void anInsertedMapShowsItsParamsAndAnswersItsTasks() throws Exception {
        AMap map = insertMap();
        // After insertMap the map is already loaded, and its camera takes the params' latitude and
        // scale as zoom.
        assertTrue(map.isLoaded());
        assertEquals(39.9, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        // The params' markers wait for the map's load, then show.
        assertEquals(2, map.getMapScreenMarkers().size());

        // getScale answers with the camera's zoom, 12 here.
        assertEquals(12.0, task("getScale", "{}").getDouble("scale"), 0.0);
        JSONObject center = task("getCenterLocation", "{}");
        assertEquals("invokeMapTask:ok", center.getString("errMsg"));
        assertEquals(116.4, center.getDouble("longitude"), 1e-9);

        // A round trip through screen pixels: the answer's x and y are integers, so the way back
        // can be off by a little, hence the 1e-3 tolerance.
        JSONObject onScreen = task("toScreenLocation", "{\"latitude\":39.95,\"longitude\":116.45}");
        JSONObject back = task("fromScreenLocation", "{\"x\":" + onScreen.getInt("x") + ",\"y\":" + onScreen.getInt("y") + "}");
        assertEquals(39.95, back.getDouble("latitude"), 1e-3);
        assertEquals(116.45, back.getDouble("longitude"), 1e-3);

        // The visible region spans the centre: its southwest corner lies south of 39.9 and its
        // northeast corner east of 116.4.
        JSONObject region = task("getRegion", "{}");
        assertTrue(region.getJSONObject("southwest").getDouble("latitude") < 39.9);
        assertTrue(region.getJSONObject("northeast").getDouble("longitude") > 116.4);
    }

    @Test
    public void markersAreAddedMergedAndRemovedByTheirIds() throws Exception {
        AMap map = insertMap();
        // Marker 3 is new, and marker 2 already exists from MAP.
        assertEquals("invokeMapTask:ok", task("addMarkers",
                "{\"markers\":[{\"id\":3,\"latitude\":39.91,\"longitude\":116.41},{\"id\":2,\"latitude\":39.92,\"longitude\":116.42}]}").getString("errMsg"));
        // Id 2 is replaced, not doubled: 1, 2 and 3 remain.
        assertEquals(3, map.getMapScreenMarkers().size());
        // 1 + 2 + 3 = 6, so the three ids are exactly 1, 2 and 3.
        assertEquals(6, ids(map));
        // markerIds takes numbers and numeric strings alike: 1 and "3" both go, leaving only
        // marker 2.
        task("removeMarkers", "{\"markerIds\":[1,\"3\"]}");
        assertEquals(2, ids(map));
        // clear:true empties the map before adding, so only marker 5 remains, whatever was there.
        task("addMarkers", "{\"clear\":true,\"markers\":[{\"id\":5,\"latitude\":39.9,\"longitude\":116.4}]}");
        assertEquals(5, ids(map));

        // The failures: no markers key, a marker id that isn't a number, a markerId that isn't
        // numeric, and markerIds missing altogether.
        assertEquals("addMarkers:fail markers is null", task("addMarkers", "{}").getString("errMsg"));
        assertTrue(task("addMarkers", "{\"markers\":[{\"id\":\"x\"}]}").getString("errMsg").startsWith("addMarkers:fail json parse error:"));
        assertEquals("removeMarkers:fail markerId should be Long", task("removeMarkers", "{\"markerIds\":[\"x\"]}").getString("errMsg"));
        assertEquals("removeMarkers:fail markerIds should be Array", task("removeMarkers", "{}").getString("errMsg"));
    }

    @Test
    public void theCameraMovesToPointsAndLocations() throws Exception {
        AMap map = insertMap();
        // includePoints should move the camera so that both corners of the box are on screen.
        task("includePoints", "{\"points\":[{\"latitude\":30.0,\"longitude\":110.0},{\"latitude\":31.0,\"longitude\":111.0}]}");
        Point sw = map.getProjection().toScreenLocation(new com.amap.api.maps.model.LatLng(30.0, 110.0));
        Point ne = map.getProjection().toScreenLocation(new com.amap.api.maps.model.LatLng(31.0, 111.0));
        // Screen y grows downwards, so the northeast point lies right of and above the southwest
        // one.
        assertTrue(sw.x >= 0 && ne.y >= 0 && ne.x > sw.x && sw.y > ne.y);

        // moveToLocation waits for the user-location scope.
        com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager scopes =
                new com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager(host.getActivity(), host.getAppId());
        // Denying the scope makes the next moveToLocation fail with "auth deny".
        scopes.authResultCallback("scope.userLocation", false);
        assertEquals("moveToLocation:fail auth deny", task("moveToLocation", "{\"latitude\":22.5,\"longitude\":114.0}").getString("errMsg"));
        // Once the scope is granted, the same call succeeds and moves the camera to 22.5/114.0.
        scopes.authResultCallback("scope.userLocation", true);
        assertEquals("invokeMapTask:ok", task("moveToLocation", "{\"latitude\":22.5,\"longitude\":114.0}").getString("errMsg"));
        assertEquals(22.5, map.getCameraPosition().target.latitude, 1e-9);
        // Without coordinates it needs the my-location layer.
        assertEquals("invokeMapTask:fail not show user location", task("moveToLocation", "{}").getString("errMsg"));
    }

    @Test
    public void theEventsAndTasksKeepTheirRules() throws Exception {
        // Before any insert there is no map "m1" to run a task on.
        assertEquals("invokeMapTask:fail mapId does not exist", task("getScale", "{}").getString("errMsg"));
        // markers must be an array; the number 1 gives a json parse error, and map "m2" is not
        // inserted.
        assertTrue(page(host, "insertNativeMap", "{\"mapId\":\"m2\",\"latitude\":1,\"longitude\":1,\"markers\":1}")
                .startsWith("insertNativeMap:fail json parse error:"));
        insertMap();
        // A second insert with the same mapId is refused while the first map exists.
        assertEquals("insertNativeMap:fail map with mapId(m1) already existed", page(host, "insertNativeMap", MAP));
        // updateNativeMap needs an existing mapId; "zz" was never inserted.
        assertEquals("updateNativeMap:fail error mapId", page(host, "updateNativeMap", "{\"mapId\":\"zz\"}"));

        // An update's style resizes the map's place in the page.
        assertEquals("updateNativeMap:ok", page(host, "updateNativeMap", "{\"mapId\":\"m1\",\"scale\":15,\"style\":{\"width\":100,\"height\":100}}"));
        // The style's width of 100 is taken in dp and rounded to pixels: at density 1 it is 100
        // px, at density 2 it is 200 px.
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        assertEquals((int) (100 * density + 0.5f), host.page().getNativeMapView().findViewWithTag("m1").getLayoutParams().width);
        // The update's scale also reaches the camera, so getScale now answers 15.
        assertEquals(15.0, task("getScale", "{}").getDouble("scale"), 0.0);
        // Event names outside the supported set fail with "eventName not supported".
        assertEquals("getZoom:fail eventName not supported", task("getZoom", "{}").getString("errMsg"));

        // The page's custom callouts of the map's markers.
        assertEquals("updateNativeMapMarkers:ok", page(host, "updateNativeMapMarkers", "{\"mapId\":\"m1\",\"customCallout\":[{\"markerId\":1}]}"));
        // The fragment is also the plug-in's MapView, which keeps the page's custom callouts; the
        // first one is for marker 1.
        assertEquals(Long.valueOf(1), ((com.syvonix.mop.plugins.maps.map.MapView<?, ?>) map(host, "m1")).getCustomCallouts().get(0).getMarkerId());
        assertEquals("updateNativeMapMarkers:fail error mapId", page(host, "updateNativeMapMarkers", "{\"mapId\":\"zz\",\"customCallout\":[]}"));

        // After removal the mapId is gone, so tasks on it fail as before the insert.
        assertEquals("removeNativeMap:ok", page(host, "removeNativeMap", "{\"mapId\":\"m1\"}"));
        assertEquals("invokeMapTask:fail mapId does not exist", task("getScale", "{}").getString("errMsg"));

        // The maps of a page that goes away are dropped.
        assertEquals("insertNativeMap:ok", page(host, "insertNativeMap", MAP.replace("m1", "m4")));
        assertEquals("reLaunch:ok", host.call("reLaunch", "{\"url\":\"/pages/index\"}").getString("errMsg"));
        // This call sends no data key at all; it fails because the map was dropped with its page.
        assertEquals("invokeMapTask:fail mapId does not exist",
                host.call("invokeMapTask", "{\"mapId\":\"m4\",\"eventName\":\"getScale\"}").getString("errMsg"));
    }

    @Test
    public void clustersJoinNearMarkersAndTellTheServiceOfTapsAndCreation() throws Exception {
        AMap map = insertMap();
        // Markers 7 and 8 lie about 0.0001 degrees apart and both ask to join a cluster.
        task("addMarkers", "{\"clear\":true,\"markers\":[{\"id\":7,\"latitude\":39.9,\"longitude\":116.4,\"joinCluster\":true},"
                + "{\"id\":8,\"latitude\":39.9001,\"longitude\":116.4001,\"joinCluster\":true}]}");
        // Both fall in one grid square: one cluster marker.
        assertEquals(1, map.getMapScreenMarkers().size());
        // With the page's own style, each cluster is announced to the service layer.
        task("initMarkerCluster", "{\"enableDefaultStyle\":false,\"zoomOnClick\":false}");
        // With the default style off, the service receives mapMarkerClusterCreate naming the
        // joined markers.
        String created = host.awaitEvent("mapMarkerClusterCreate");
        // The ids are listed in ascending order, 7 then 8.
        assertTrue(created, created.contains("\"markerIds\":[7,8]"));

        // The only on-screen marker is now the cluster marker.
        Marker cluster = map.getMapScreenMarkers().get(0);
        // The tap is dispatched at the cluster marker's own screen point, as a down and an up 50
        // ms apart.
        Point at = map.getProjection().toScreenLocation(cluster.getPosition());
        View mapView = map(host, "m1").getView();
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // The click event names the map and the markers that the cluster holds.
        String click = host.awaitEvent("mapMarkerClusterClick");
        assertTrue(click, click.contains("\"mapId\":\"m1\"") && click.contains("\"markerIds\":[7,8]"));
    }

    @Test
    public void theMapsTapsAndMovesReachThePageThatHoldsIt() throws Exception {
        // "}]}" occurs only at the end of MAP, so this adds marker 3 with an always-shown callout
        // as the last marker.
        String withCallout = MAP.replace("}]}", "},{\"id\":3,\"latitude\":39.85,\"longitude\":116.35,"
                + "\"callout\":{\"content\":\"Gate\",\"display\":\"ALWAYS\"}}]}");
        assertEquals("insertNativeMap:ok", page(host, "insertNativeMap", withCallout));
        SupportMapFragment fragment = (SupportMapFragment) map(host, "m1");
        // The first event the page gets after the insert is "updated".
        BridgeHost.idleUntil(() -> !mapEvents(host).isEmpty());
        assertEquals("updated", mapEvents(host).get(0).getString("eventName"));

        AMap map = fragment.getMap();
        // (5, 5) is the map's top left corner, where no marker lies, so the tap is a plain map
        // tap.
        JSONObject tapped = tap(host, fragment.getView(), 5, 5);
        assertEquals("m1", tapped.getString("mapId"));
        assertEquals("tap", tapped.getString("eventName"));
        // The tap's latitude is the projection of the tapped pixel.
        assertEquals(map.getProjection().fromScreenLocation(new Point(5, 5)).latitude,
                tapped.getJSONObject("detail").getDouble("latitude"), 1e-9);

        // 5 px above marker 2's anchor point, inside its icon, so the tap hits the marker and not
        // the map.
        Point marker = map.getProjection().toScreenLocation(new com.amap.api.maps.model.LatLng(39.95, 116.45));
        JSONObject markerTap = tap(host, fragment.getView(), marker.x, marker.y - 5);
        assertEquals("markertap", markerTap.getString("eventName"));
        assertEquals(2, markerTap.getJSONObject("detail").getLong("markerId"));

        // A callout shown always: its bubble carries the content, and a tap on it is the page's callouttap.
        Marker gate = null;
        // Marker 3 is found by its exact latitude of 39.85, the only marker placed there.
        for (Marker m : map.getMapScreenMarkers()) {
            if (m.getPosition().latitude == 39.85) gate = m;
        }
        // ALWAYS shows the info window without a tap, and its titleTv holds the callout's content.
        assertTrue(gate.isInfoWindowShown());
        View bubble = gate.getInfoWindowView();
        assertEquals("Gate", ((android.widget.TextView) bubble.findViewById(com.syvonix.mop.plugins.maps.R.id.titleTv)).getText().toString());
        Point g = map.getProjection().toScreenLocation(gate.getPosition());
        // Starting from the anchor, the point moves up by the icon's height times anchorV (to the
        // icon's top), then by half the bubble's height, to the bubble's middle. For example, a 48
        // px icon with anchorV 1 and a 40 px bubble gives g.y - 68.
        JSONObject calloutTap = tap(host, fragment.getView(), g.x, g.y - gate.getOptions().getIcon().getHeight() * gate.getOptions().getAnchorV() - bubble.getHeight() / 2f);
        assertEquals("callouttap", calloutTap.getString("eventName"));
        assertEquals(3, calloutTap.getJSONObject("detail").getLong("markerId"));

        // A camera move begins, then ends with the new region.
        int before = mapEvents(host).size();
        // A down, a move 100 px to the right and an up make a drag, which moves the camera.
        long t = SystemClock.uptimeMillis();
        View view = fragment.getView();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 100, 0));
        // The looper is drained so that both the begin and end events are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> events = mapEvents(host);
        // The first event after the drag is the move's begin.
        assertEquals("regionchange", events.get(before).getString("eventName"));
        assertEquals("begin", events.get(before).getString("type"));
        // The last event is the move's end, whose centre equals the camera's target once the move
        // is done.
        JSONObject moved = events.get(events.size() - 1);
        assertEquals("regionchange", moved.getString("eventName"));
        assertEquals("end", moved.getString("type"));
        assertEquals(map.getCameraPosition().target.longitude,
                moved.getJSONObject("detail").getJSONObject("centerLocation").getDouble("longitude"), 1e-9);
        // Dragging the map to the right brings land further west into the centre, so the longitude
        // falls below 116.4.
        assertTrue(map.getCameraPosition().target.longitude < 116.4);
    }

    /**
     * Finds a marker's position through its plug-in model's id; getId() is unboxed for the
     * comparison, and a missing id fails the test.
     */
    private static com.amap.api.maps.model.LatLng where(AMap map, long id) {
        for (Marker m : map.getMapScreenMarkers()) {
            if (((com.syvonix.mop.plugins.maps.map.model.Marker) m.getObject()).getId() == id) return m.getPosition();
        }
        throw new AssertionError("no marker " + id);
    }

    @Test
    public void markersMoveAndTurnAndTheCameraAndLocationIconFollowTheTasks() throws Exception {
        // translateMarker is started with host.start, so its answer can be read only once the 1000
        // ms move has run.
        AMap map = insertMap();
        // translateMarker: the marker turns, then moves; the answer comes at the end.
        int moved = host.start("invokeMapTask", "{\"mapId\":\"m1\",\"eventName\":\"translateMarker\",\"data\":"
                + "{\"markerId\":1,\"destination\":{\"latitude\":39.8,\"longitude\":116.3},\"rotate\":90,\"duration\":1000}}");
        // Two seconds of looper time cover the move's 1000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("invokeMapTask:ok", new JSONObject(host.answer(moved)).getString("errMsg"));
        // The marker ends on the destination's latitude, 39.8.
        assertEquals(39.8, where(map, 1).latitude, 1e-9);
        // AMap turns the other way round: 90 is kept as 270.
        assertEquals(270f, markerOf(map, 1).getRotateAngle(), 1e-3f);
        // An unknown markerId fails with its id in the message.
        assertEquals("invokeMapTask:fail marker with markerId(9) dose not exist",
                task("translateMarker", "{\"markerId\":9,\"destination\":{}}").getString("errMsg"));

        // moveAlong: answered at the start, the marker ends on the path's last point.
        assertEquals("invokeMapTask:fail invalid path", task("moveAlong", "{\"markerId\":2,\"path\":[{\"latitude\":1,\"longitude\":1}]}").getString("errMsg"));
        // moveAlong answers ok at once, before the marker has moved.
        assertEquals("invokeMapTask:ok", task("moveAlong", "{\"markerId\":2,\"duration\":1000,\"path\":[{\"latitude\":39.9,\"longitude\":116.4},"
                + "{\"latitude\":39.91,\"longitude\":116.4},{\"latitude\":39.91,\"longitude\":116.42}]}").getString("errMsg"));
        // After two seconds the marker stands on the path's last point, longitude 116.42.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(116.42, where(map, 2).longitude, 1e-9);
        // A path whose points all coincide (a marker standing still) is answered too.
        assertEquals("invokeMapTask:ok", task("moveAlong", "{\"markerId\":2,\"duration\":1000,\"path\":[{\"latitude\":39.91,\"longitude\":116.42},"
                + "{\"latitude\":39.91,\"longitude\":116.42}]}").getString("errMsg"));

        // setCenterOffset: clamped to 0.25..0.75 of the map's size (300 x 400 dp).
        task("setCenterOffset", "{\"offset\":[0.1,0.5]}");
        // Offset 0.1 is raised to 0.25, so x is a quarter of the map's width in pixels: at density
        // 1, (int)(300 * 0.25) = 75.
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        assertEquals((int) ((int) (300 * density) * 0.25), map.getPointToCenter().x);
        // setCenterOffset without an offset array fails.
        assertEquals("setCenterOffset:fail offset should be Array.<number>", task("setCenterOffset", "{}").getString("errMsg"));

        // setLocMarkerIcon: no path gives the bundled icon; a missing file fails.
        assertEquals("invokeMapTask:ok", task("setLocMarkerIcon", "{}").getString("errMsg"));
        // With no iconPath, the my-location style still gets an icon.
        assertNotNull(map.getMyLocationStyle().getMyLocationIcon());
        // A path to a file that does not exist fails with this exact text.
        assertEquals("setLocMarkerIcon: fail file not found", task("setLocMarkerIcon", "{\"iconPath\":\"/nowhere.png\"}").getString("errMsg"));

        // The camera has no tilt and no rotation, so both answers are 0.
        assertEquals(0.0, task("getSkew", "{}").getDouble("skew"), 0.0);
        assertEquals(0.0, task("getRotate", "{}").getDouble("rotate"), 0.0);
    }

    /**
     * As where, but returns the marker itself, so its rotation angle can be read.
     */
    private static Marker markerOf(AMap map, long id) {
        for (Marker m : map.getMapScreenMarkers()) {
            if (((com.syvonix.mop.plugins.maps.map.model.Marker) m.getObject()).getId() == id) return m;
        }
        throw new AssertionError("no marker " + id);
    }

    @Test
    public void openMapAppOffersTheInstalledMapAppsAndACancel() throws Exception {
        insertMap();
        // openMapApp shows a chooser and answers only once the user picks an item or cancels.
        int opened = host.start("invokeMapTask", "{\"mapId\":\"m1\",\"eventName\":\"openMapApp\",\"data\":"
                + "{\"latitude\":39.9,\"longitude\":116.4,\"destination\":\"Gate\"}}");
        // No answer while the chooser is open.
        assertNull(host.answer(opened));
        // The chooser is the newest dialog shown.
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // No map app is installed here: every item is hidden and the empty tip shows.
        assertEquals(View.GONE, chooser.findViewById(com.syvonix.mop.plugins.maps.R.id.amapBtn).getVisibility());
        assertEquals(View.VISIBLE, chooser.findViewById(com.syvonix.mop.plugins.maps.R.id.emptyTip).getVisibility());
        // Cancel closes the chooser and answers the task with errMsg "cancel".
        chooser.findViewById(com.syvonix.mop.plugins.maps.R.id.cancelBtn).performClick();
        assertEquals("cancel", new JSONObject(host.answer(opened)).getString("errMsg"));
    }

    @Test
    public void overlaysAndSettingsFollowTheParamsAndTheirUpdates() throws Exception {
        // The overlay and setting keys are placed just before "markers", so marker parsing is
        // unchanged.
        String overlays = MAP.replace("\"markers\"", "\"enableSatellite\":true,\"setting\":{\"showCompass\":true},"
                + "\"circles\":[{\"latitude\":39.9,\"longitude\":116.4,\"radius\":500,\"color\":\"#FF000080\"}],"
                + "\"polygons\":[{\"points\":[{\"latitude\":39.9,\"longitude\":116.4},{\"latitude\":39.91,\"longitude\":116.4},"
                + "{\"latitude\":39.91,\"longitude\":116.41}],\"fillColor\":\"#00FF00\"}],"
                + "\"polyline\":[{\"points\":[{\"latitude\":39.9,\"longitude\":116.4},{\"latitude\":39.92,\"longitude\":116.43}],"
                + "\"color\":\"#0000FF\",\"width\":4,\"arrowLine\":true}],\"markers\"");
        assertEquals("insertNativeMap:ok", page(host, "insertNativeMap", overlays));
        AMap map = ((SupportMapFragment) map(host, "m1")).getMap();
        // The overlays come in the order polyline, polygon, circle, which the indexes below rely
        // on.
        List<Object> drawn = map.getOverlays();
        assertEquals(3, drawn.size());
        com.amap.api.maps.model.Polyline line = (com.amap.api.maps.model.Polyline) drawn.get(0);
        // "#0000FF" has no alpha and becomes the opaque 0xFF0000FF.
        assertEquals(0xFF0000FF, line.getOptions().getColor());
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        // A width of 4 is in dp: 4 px at density 1, 8 px at density 2, truncated to an int.
        assertEquals((int) (4 * density), (int) line.getOptions().getWidth());
        // arrowLine gives the line a footprint texture.
        assertNotNull(line.getOptions().getFootPrintTexture());
        assertEquals(0xFF00FF00, ((com.amap.api.maps.model.Polygon) drawn.get(1)).getOptions().getFillColor());
        com.amap.api.maps.model.Circle circle = (com.amap.api.maps.model.Circle) drawn.get(2);
        // "#RRGGBBAA": the alpha comes last.
        assertEquals(0x80FF0000, circle.getOptions().getStrokeColor());
        // The circle's radius of 500 is taken as given.
        assertEquals(500.0, circle.getRadius(), 0.0);
        // enableSatellite selects the satellite map type, and setting.showCompass turns the
        // compass on.
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(map.getUiSettings().isCompassEnabled());

        // An update replaces what it names and leaves the rest.
        page(host, "updateNativeMap", "{\"mapId\":\"m1\",\"enableSatellite\":false,\"circles\":[]}");
        assertEquals(2, map.getOverlays().size());
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
        // The update names no setting, so the compass stays on.
        assertTrue(map.getUiSettings().isCompassEnabled());
    }
    /**
     * Returns the first icon bitmap of the marker with this id, or null if there is none.
     */
    private static Bitmap icon(AMap map, long id) {
        for (Marker m : map.getMapScreenMarkers()) {
            if (((com.syvonix.mop.plugins.maps.map.model.Marker) m.getObject()).getId() == id) return m.getIcons().get(0).getBitmap();
        }
        return null;
    }

    @Test
    public void markerIconsAreLoadedAndScaledWithTheBundledIconAsFallback() throws Exception {
        // A 96 x 48 PNG is served as the web icon.
        Buffer png = new Buffer();
        Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        MockWebServer server = new MockWebServer();
        // Only /pin.png gets the image; every other path gets 404. The body is a clone, because
        // reading an okio Buffer consumes it.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/pin.png") ? new MockResponse().setBody(png.clone()) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        try {
            // Marker 1 now points to a missing local file with a size of 20 x 30, marker 3 to the
            // served PNG and marker 4 to a path that returns 404.
            page(host, "insertNativeMap", MAP.replace("{\"id\":1,\"latitude\":39.9,\"longitude\":116.4}",
                    "{\"id\":1,\"latitude\":39.9,\"longitude\":116.4,\"iconPath\":\"/missing.png\",\"width\":20,\"height\":30},"
                            + "{\"id\":3,\"latitude\":39.91,\"longitude\":116.41,\"iconPath\":\"" + server.url("/pin.png") + "\"},"
                            + "{\"id\":4,\"latitude\":39.92,\"longitude\":116.42,\"iconPath\":\"" + server.url("/gone.png") + "\"}"));
            AMap map = ((SupportMapFragment) map(host, "m1")).getMap();
            // Local icons are done once the looper is drained.
            shadowOf(Looper.getMainLooper()).idle();
            // A missing file: the bundled icon, at the marker's size in dp.
            assertEquals(20, icon(map, 1).getWidth());
            // The marker's width and height (20 x 30) apply to the bundled icon.
            assertEquals(30, icon(map, 1).getHeight());
            // A web icon is taken as 480 dpi (here 160: a third); one that fails gets the bundled icon.
            Bitmap bundled = BitmapFactory.decodeResource(host.getActivity().getResources(), com.syvonix.mop.plugins.maps.R.drawable.fin_mop_plugins_map_marker);
            // Web icons load off the main thread, so this polls for up to five seconds of real
            // time, draining the looper between checks.
            long end = System.currentTimeMillis() + 5_000;
            // Waits until marker 3 has its scaled width (96 / 3 = 32) and marker 4 has the bundled
            // icon's width.
            while ((icon(map, 3).getWidth() != 32 || icon(map, 4).getWidth() != bundled.getWidth()) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // 48 / 3 = 16 and 96 / 3 = 32, the PNG scaled from 480 dpi to this device's 160.
            assertEquals(16, icon(map, 3).getHeight());
            assertEquals(32, icon(map, 3).getWidth());
            assertEquals(bundled.getHeight(), icon(map, 4).getHeight());
        } finally {
            // The server is stopped even when an assertion fails.
            server.shutdown();
        }
    }
}
