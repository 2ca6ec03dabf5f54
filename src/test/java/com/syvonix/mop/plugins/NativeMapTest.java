package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler;
import com.syvonix.lib.applet.sdk.event.helper.EventHelper;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Triple;

/**
 * The native map component (AMap, on stubs/amap-map), behind the sdk-key check: an applet screen is
 * opened with the SDK launcher's intent, the runtime's map events are published to the maps
 * plug-in's receiver (MapPlugin registers it when ApiHost creates the plug-ins), and invokeMapTask
 * is played at the bridge. The runtime's map view (NativeMapView, issue 27) is not in the build:
 * {@link RuntimeMapView} plays its part, hosting the fragment the plug-in answers with.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMapTest {
    private static final String MAP = "{\"mapId\":\"m1\",\"latitude\":39.9,\"longitude\":116.4,\"scale\":12,"
            + "\"style\":{\"left\":0,\"top\":0,\"width\":300,\"height\":400},"
            + "\"markers\":[{\"id\":1,\"latitude\":39.9,\"longitude\":116.4},{\"id\":2,\"latitude\":39.95,\"longitude\":116.45}]}";
    private BridgeHost host;
    private RuntimeMapView runtime;

    @Before
    public void openTheApplet() {
        host = new BridgeHost(null);
        runtime = new RuntimeMapView(host.getActivity());
        MapPrivacyPrefs.setAmapAgreePrivacy(host.getActivity(), true, true, true);
    }

    /** Plays the runtime's map view: keeps the answers and hosts an inserted map's fragment. */
    static final class RuntimeMapView implements FinEventHandler {
        final List<Object> answers = new ArrayList<>();
        private final FragmentActivity activity;
        private final FrameLayout container;

        RuntimeMapView(FragmentActivity activity) {
            this.activity = activity;
            container = new FrameLayout(activity);
            container.setId(View.generateViewId());
            activity.addContentView(container, new ViewGroup.LayoutParams(1080, 1920));
        }

        @Override
        public void invoke(String callbackName, String callbackId, Object params) {
            answers.add(params);
            if (params instanceof Triple) {
                Triple<?, ?, ?> t = (Triple<?, ?, ?>) params;
                FrameLayout slot = new FrameLayout(activity);
                slot.setId(View.generateViewId());
                container.addView(slot, (FrameLayout.LayoutParams) ((Pair<?, ?>) t.getThird()).getFirst());
                activity.getSupportFragmentManager().beginTransaction().add(slot.getId(), (Fragment) t.getSecond(), (String) t.getFirst()).commitNow();
            }
        }

        @Override
        public Object customInvoke(String key, Object param) {
            return null;
        }

        Object last() {
            return answers.get(answers.size() - 1);
        }
    }

    private Object publish(String event, String data) {
        EventHelper.INSTANCE.publish(host, event, data, "c1", runtime, null);
        shadowOf(Looper.getMainLooper()).idle();
        return runtime.last();
    }

    private AMap insertMap() {
        Triple<?, ?, ?> answer = (Triple<?, ?, ?>) publish("insertNativeMap", MAP);
        assertEquals("m1", answer.getFirst());
        shadowOf(Looper.getMainLooper()).idle();
        return ((SupportMapFragment) answer.getSecond()).getMap();
    }

    private JSONObject task(String eventName, String data) throws Exception {
        return host.call("invokeMapTask", "{\"mapId\":\"m1\",\"eventName\":\"" + eventName + "\",\"data\":" + data + "}");
    }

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
        assertTrue(map.isLoaded());
        assertEquals(39.9, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        // The params' markers wait for the map's load, then show.
        assertEquals(2, map.getMapScreenMarkers().size());

        assertEquals(12.0, task("getScale", "{}").getDouble("scale"), 0.0);
        JSONObject center = task("getCenterLocation", "{}");
        assertEquals("invokeMapTask:ok", center.getString("errMsg"));
        assertEquals(116.4, center.getDouble("longitude"), 1e-9);

        JSONObject onScreen = task("toScreenLocation", "{\"latitude\":39.95,\"longitude\":116.45}");
        JSONObject back = task("fromScreenLocation", "{\"x\":" + onScreen.getInt("x") + ",\"y\":" + onScreen.getInt("y") + "}");
        assertEquals(39.95, back.getDouble("latitude"), 1e-3);
        assertEquals(116.45, back.getDouble("longitude"), 1e-3);

        JSONObject region = task("getRegion", "{}");
        assertTrue(region.getJSONObject("southwest").getDouble("latitude") < 39.9);
        assertTrue(region.getJSONObject("northeast").getDouble("longitude") > 116.4);
    }

    @Test
    public void markersAreAddedMergedAndRemovedByTheirIds() throws Exception {
        AMap map = insertMap();
        assertEquals("invokeMapTask:ok", task("addMarkers",
                "{\"markers\":[{\"id\":3,\"latitude\":39.91,\"longitude\":116.41},{\"id\":2,\"latitude\":39.92,\"longitude\":116.42}]}").getString("errMsg"));
        // Id 2 is replaced, not doubled: 1, 2 and 3 remain.
        assertEquals(3, map.getMapScreenMarkers().size());
        assertEquals(6, ids(map));
        task("removeMarkers", "{\"markerIds\":[1,\"3\"]}");
        assertEquals(2, ids(map));
        task("addMarkers", "{\"clear\":true,\"markers\":[{\"id\":5,\"latitude\":39.9,\"longitude\":116.4}]}");
        assertEquals(5, ids(map));

        assertEquals("addMarkers:fail markers is null", task("addMarkers", "{}").getString("errMsg"));
        assertEquals("removeMarkers:fail markerId should be Long", task("removeMarkers", "{\"markerIds\":[\"x\"]}").getString("errMsg"));
    }

    @Test
    public void theCameraMovesToPointsAndLocations() throws Exception {
        AMap map = insertMap();
        task("includePoints", "{\"points\":[{\"latitude\":30.0,\"longitude\":110.0},{\"latitude\":31.0,\"longitude\":111.0}]}");
        Point sw = map.getProjection().toScreenLocation(new com.amap.api.maps.model.LatLng(30.0, 110.0));
        Point ne = map.getProjection().toScreenLocation(new com.amap.api.maps.model.LatLng(31.0, 111.0));
        assertTrue(sw.x >= 0 && ne.y >= 0 && ne.x > sw.x && sw.y > ne.y);

        // moveToLocation waits for the user-location scope.
        new com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager(host.getActivity(), host.getAppId())
                .authResultCallback("scope.userLocation", true);
        assertEquals("invokeMapTask:ok", task("moveToLocation", "{\"latitude\":22.5,\"longitude\":114.0}").getString("errMsg"));
        assertEquals(22.5, map.getCameraPosition().target.latitude, 1e-9);
        // Without coordinates it needs the my-location layer.
        assertEquals("invokeMapTask:fail not show user location", task("moveToLocation", "{}").getString("errMsg"));
    }

    @Test
    public void theEventsAndTasksKeepTheirRules() throws Exception {
        assertEquals("invokeMapTask:fail mapId does not exist", task("getScale", "{}").getString("errMsg"));
        assertEquals("latitude is null", publish("insertNativeMap", "{\"mapId\":\"m2\",\"longitude\":1}"));
        assertTrue(((String) publish("insertNativeMap", "{\"mapId\":")).startsWith("json parse error:"));
        assertEquals(host.getActivity().getString(com.syvonix.mop.plugins.maps.R.string.fin_mop_plugins_msg_need_integrate_baidu_map_sdk),
                publish("insertNativeMap", "{\"mapId\":\"m3\",\"map\":\"baidu\",\"latitude\":1,\"longitude\":1}"));
        insertMap();
        assertEquals("map with mapId(m1) already existed", publish("insertNativeMap", MAP));
        assertEquals("error mapId", publish("updateNativeMap", "{\"mapId\":\"zz\"}"));

        Pair<?, ?> updated = (Pair<?, ?>) publish("updateNativeMap", "{\"mapId\":\"m1\",\"scale\":15,\"style\":{\"width\":100,\"height\":100}}");
        assertEquals("m1", updated.getFirst());
        assertNotNull(updated.getSecond());
        assertEquals(15.0, task("getScale", "{}").getDouble("scale"), 0.0);

        Pair<?, ?> removed = (Pair<?, ?>) publish("removeNativeMap", "{\"mapId\":\"m1\"}");
        assertEquals("m1", removed.getFirst());
        assertEquals("invokeMapTask:fail mapId does not exist", task("getScale", "{}").getString("errMsg"));
    }

    @Test
    public void clustersJoinNearMarkersAndTellTheServiceOfTapsAndCreation() throws Exception {
        AMap map = insertMap();
        task("addMarkers", "{\"clear\":true,\"markers\":[{\"id\":7,\"latitude\":39.9,\"longitude\":116.4,\"joinCluster\":true},"
                + "{\"id\":8,\"latitude\":39.9001,\"longitude\":116.4001,\"joinCluster\":true}]}");
        // Both fall in one grid square: one cluster marker.
        assertEquals(1, map.getMapScreenMarkers().size());
        // With the page's own style, each cluster is announced to the service layer.
        task("initMarkerCluster", "{\"enableDefaultStyle\":false,\"zoomOnClick\":false}");
        String created = host.awaitEvent("mapMarkerClusterCreate");
        assertTrue(created, created.contains("\"markerIds\":[7,8]"));

        Marker cluster = map.getMapScreenMarkers().get(0);
        Point at = map.getProjection().toScreenLocation(cluster.getPosition());
        View mapView = tapTarget(map);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        String click = host.awaitEvent("mapMarkerClusterClick");
        assertTrue(click, click.contains("\"mapId\":\"m1\"") && click.contains("\"markerIds\":[7,8]"));
    }

    private View tapTarget(AMap map) {
        for (Fragment f : host.getActivity().getSupportFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment && ((SupportMapFragment) f).getMap() == map) return f.getView();
        }
        throw new AssertionError("no map view");
    }
}
