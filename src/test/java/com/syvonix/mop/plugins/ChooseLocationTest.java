package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.api.LegacyBridgeHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.mop.plugins.maps.R;
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * chooseLocation and openLocation from an applet (the screen opened behind the sdk-key check, the
 * call played at ApiHost): the location picker shows the Baidu map (stand-in), locates the user
 * (Baidu's location SDK, from Robolectric's LocationManager), lists the places around the map's
 * centre by pages of 20 (the Baidu search stand-in computes from its place book), and its pick
 * answers the call; openLocation shows the given place.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseLocationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LegacyBridgeHost host;
    private LocationActivity screen;
    private String provider = LocationManager.GPS_PROVIDER;

    @Before
    public void openTheApplet() {
        MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.BAIDU);
        MapSDKInitializer.setBaiduMapAgreePrivacy(context, true);
        MapSDKInitializer.setBaiduLocationAgreePrivacy(context, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = new LegacyBridgeHost(null);
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.userLocation", true);
    }

    /** chooseLocation as the applet calls it: the picker opens, the user is at Tian'anmen (WGS-84). */
    private RecyclerView openPicker(String params) throws Exception {
        assertNull(host.call("chooseLocation", params));
        ShadowActivity.IntentForResult started = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals(60472, started.requestCode);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(provider, true);
        screen = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(provider);
        fix.setLatitude(39.90737);
        fix.setLongitude(116.39134);
        fix.setAccuracy(15f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.searchRv);
    }

    private static String name(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.name)).getText().toString();
    }

    /** The picked place, handed back to the plug-in as the applet screen would. */
    private JSONObject done() throws Exception {
        screen.findViewById(R.id.completeBtn).performClick();
        assertTrue(screen.isFinishing());
        host.apis.onActivityResult(60472, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return new JSONObject(host.answer("cb1"));
    }

    @Test
    public void chooseLocationAnswersWithThePickedNearbyPlace() throws Exception {
        RecyclerView list = openPicker("{}");
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("天安门", name(list, 0));
        String picked = name(list, 1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        JSONObject answer = done();
        assertEquals("chooseLocation:ok", answer.getString("errMsg"));
        assertEquals(picked, answer.getString("name"));
    }

    @Test
    public void scrollingToTheEndOfTheListLoadsTheNextPage() throws Exception {
        RecyclerView list = openPicker("{}");
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 2 holds the last 2 places within 5 km.
        assertEquals(22, list.getAdapter().getItemCount());
    }

    @Test
    public void aKeywordSearchListsTheMatchingPlacesAndItsPickAnswers() throws Exception {
        RecyclerView list = openPicker("{}");
        screen.findViewById(R.id.searchEntrance).performClick();
        ((TextView) screen.findViewById(R.id.searchEdt)).setText("公园");
        // The search runs once the typing has paused for 200 ms.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() != 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("中山公园", name(list, 0));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("北海公园", done().getString("name"));
    }

    @Test
    public void givenCoordinatesTheListIsAroundThemNotAroundTheUser() throws Exception {
        // The Bund in GCJ-02, the coordinate type the app sets.
        RecyclerView list = openPicker("{\"latitude\":31.239499,\"longitude\":121.49077}");
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("外滩", name(list, 0));
        // The first place is selected as the list comes.
        JSONObject answer = done();
        assertEquals("外滩", answer.getString("name"));
        assertEquals(31.239499, answer.getDouble("latitude"), 1e-6);
    }

    @Test
    public void backLeavesTheSearchFirstThenCancelsTheCall() throws Exception {
        openPicker("{}");
        screen.findViewById(R.id.searchEntrance).performClick();
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.searchLayout).getVisibility());
        assertTrue(!screen.isFinishing());
        screen.onBackPressed();
        host.apis.onActivityResult(60472, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("chooseLocation:fail cancel", new JSONObject(host.answer("cb1")).getString("errMsg"));
    }

    @Test
    public void openLocationShowsThePlaceAndItsNameOrAPlainTitle() throws Exception {
        assertEquals("openLocation:ok", host.call("openLocation",
                "{\"latitude\":31.24518,\"longitude\":121.49737,\"name\":\"外滩\",\"address\":\"中山东一路\"}").getString("errMsg"));
        screen = Robolectric.buildActivity(LocationActivity.class, shadowOf(host.getActivity()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("外滩", ((TextView) screen.findViewById(R.id.nameTv)).getText().toString());
        assertEquals("中山东一路", ((TextView) screen.findViewById(R.id.addressTv)).getText().toString());
        com.baidu.mapapi.map.SupportMapFragment map = (com.baidu.mapapi.map.SupportMapFragment)
                screen.getSupportFragmentManager().getFragments().get(0);
        assertEquals(31.24518, map.getBaiduMap().getMapStatus().target.latitude, 1e-6);

        host.call("openLocation", "{\"latitude\":31.24518,\"longitude\":121.49737}");
        screen = Robolectric.buildActivity(LocationActivity.class, shadowOf(host.getActivity()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.fin_mop_plugins_location2), ((TextView) screen.findViewById(R.id.nameTv)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.addressTv).getVisibility());
    }

    @Test
    public void openLocationShowsAWgs84PointAtItsGcj02PlaceAndItsNavigationButtonOffersTheMapApps() throws Exception {
        android.content.pm.PackageInfo baidu = new android.content.pm.PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(context.getPackageManager()).installPackage(baidu);
        // From the JS SDK, coordinateType 1 marks WGS-84: Tian'anmen's GPS point is GCJ-02 39.908771, 116.397581.
        host.call("openLocation", "{\"latitude\":39.90737,\"longitude\":116.39134,\"name\":\"天安门\",\"invokeByJSSDK\":true,\"coordinateType\":1}");
        screen = Robolectric.buildActivity(LocationActivity.class, shadowOf(host.getActivity()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.baidu.mapapi.model.LatLng shown = ((com.baidu.mapapi.map.SupportMapFragment)
                screen.getSupportFragmentManager().getFragments().get(0)).getBaiduMap().getMapStatus().target;
        assertEquals(39.908771, shown.latitude, 1e-6);
        assertEquals(116.397581, shown.longitude, 1e-6);

        screen.findViewById(R.id.navigationIv).performClick();
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.baiduMapBtn).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.amapBtn).getVisibility());
        chooser.findViewById(R.id.baiduMapBtn).performClick();
        android.content.Intent route = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        assertEquals("name:天安门|latlng:39.908771,116.397581", route.getData().getQueryParameter("destination"));
        assertEquals("gcj02", route.getData().getQueryParameter("coord_type"));
    }

    @Test
    public void withTencentsOrAMapsSdksThePickerShowsTheirMapAndPlaces() throws Exception {
        MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.TENCENT);
        MapPrivacyPrefs.setTencentMapAgreePrivacy(context, true);
        MapPrivacyPrefs.setTencentLocationAgreePrivacy(context, true);
        MapPrivacyPrefs.setSecretKey(context, "key");
        host = new LegacyBridgeHost(null);
        provider = LocationManager.NETWORK_PROVIDER;
        RecyclerView list = openPicker("{}");
        assertTrue(screen.getSupportFragmentManager().getFragments().get(0)
                instanceof com.syvonix.mop.plugins.maps.location.chooseopen.amap.TencentMapFragment);
        assertEquals(20, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("国家大剧院", done().getString("name"));

        MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.AMAP);
        MapPrivacyPrefs.setAmapAgreePrivacy(context, true, true, true);
        host = new LegacyBridgeHost(null);
        list = openPicker("{}");
        assertTrue(screen.getSupportFragmentManager().getFragments().get(0)
                instanceof com.syvonix.mop.plugins.maps.location.chooseopen.amap.LocationMapFragment);
        assertEquals("中山公园", name(list, 0));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("国家大剧院", done().getString("name"));
    }

    @Test
    @Config(shadows = NativeMapTest.ScriptLog.class)
    public void onALaunchedAppletChooseLocationAnswersInGcj02WhereGetLocationPutsTheUser() throws Exception {
        try (LaunchedApplet applet = new LaunchedApplet()) {
            applet.locationAllowed();
            // the user at Tian'anmen, a place of the book (its WGS-84 point)
            int located = applet.call("getLocation", "{\"type\":\"gcj02\"}");
            applet.userAt(39.907372, 116.391347);
            JSONObject user = applet.answer(located);
            assertEquals("gcj02", user.getString("type"));

            int chosen = applet.call("chooseLocation", "{}");
            ShadowActivity.IntentForResult started = shadowOf(applet.activity).getNextStartedActivityForResult();
            screen = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
            applet.userAt(39.907372, 116.391347);
            RecyclerView list = screen.findViewById(R.id.searchRv);
            // the places nearest the user first
            assertEquals("天安门", name(list, 0));
            screen.findViewById(R.id.searchEntrance).performClick();
            ((TextView) screen.findViewById(R.id.searchEdt)).setText("天安门");
            for (int i = 0; i < 50 && !"天安门城楼".equals(list.getAdapter().getItemCount() > 1 ? name(list, 1) : null); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            screen.findViewById(R.id.completeBtn).performClick();
            applet.result(started, screen);
            JSONObject answer = applet.answer(chosen);
            assertEquals("chooseLocation:ok", answer.getString("errMsg"));
            assertEquals("天安门", answer.getString("name"));
            assertEquals(user.getDouble("latitude"), answer.getDouble("latitude"), 1e-4);
            assertEquals(user.getDouble("longitude"), answer.getDouble("longitude"), 1e-4);
        }
    }
}
