/*
 * Calls chooseLocation and openLocation as a launched applet does, then builds LocationActivity by
 * hand from the intent the applet's activity recorded. Setup selects Baidu's SDKs, agrees to their
 * privacy terms, grants location permissions, opens a BridgeHost, allows scope.userLocation and
 * enables both location providers. Tests that switch SDKs call reopen, because plug-ins read the
 * settings when they are made. openPicker starts the call and feeds a simulated fix. done or back
 * finishes the screen, and result replays its result code and intent to the applet's activity so
 * the call gets its answer.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.mop.plugins.maps.R;
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * chooseLocation and openLocation from a launched applet's service (BridgeHost): the location
 * picker shows the Baidu map (stand-in), locates the user (Baidu's location SDK, from Robolectric's
 * LocationManager), lists the places around the map's centre by pages of 20 (the Baidu search stand-in computes from its place book), and its pick
 * answers the call in GCJ-02, where getLocation puts the user; openLocation shows the given place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class ChooseLocationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Replaced by reopen, so every helper reads this field rather than holding its own copy.
     */
    private BridgeHost host;
    private LocationActivity screen;
    /**
     * The pending startActivityForResult recorded by the shadow; result() replays its intent when
     * handing back the picker's result.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * The id that host.start returned for chooseLocation, used by result() to fetch that call's
     * answer.
     */
    private int call;

    @Before
    public void openTheApplet() throws Exception {
        // These settings must be stored before the BridgeHost is created, because its plug-ins
        // take them when made.
        MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.BAIDU);
        MapSDKInitializer.setBaiduMapAgreePrivacy(context, true);
        MapSDKInitializer.setBaiduLocationAgreePrivacy(context, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = new BridgeHost();
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.userLocation", true);
        // Both providers are enabled because userAtTiananmen simulates a fix from each.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void close() {
        host.close();
    }

    /** The device's fix at Tian'anmen (WGS-84), from GPS and the network. */
    private void userAtTiananmen() {
        // The same point is simulated from GPS and from the network, each stamped with the current
        // wall-clock and elapsed-realtime times. The looper is then idled so listeners receive the
        // fixes.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(39.90737);
            fix.setLongitude(116.39134);
            fix.setAccuracy(15f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The applet opened anew: its plug-ins take the map SDKs the app's settings name as they are made. */
    private void reopen() throws Exception {
        host.close();
        host = new BridgeHost();
    }

    /** chooseLocation as the applet calls it: the picker opens, the user is at Tian'anmen (WGS-84). */
    private RecyclerView openPicker(String params) throws Exception {
        // start returns the call id without waiting, and the call's answer stays null until the
        // picker's result comes back.
        call = host.start("chooseLocation", params);
        assertNull(host.answer(call));
        started = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        // The request code that the plug-in uses for the picker. The test pins it, and result()
        // replays the same started intent.
        assertEquals(60472, started.requestCode);
        // setup runs create, start and resume. Pending posts are then idled before the fix is
        // simulated.
        screen = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        userAtTiananmen();
        return screen.findViewById(R.id.searchRv);
    }

    private static String name(RecyclerView list, int position) {
        // A 20000-pixel-tall layout gives every row room, so findViewHolderForAdapterPosition can
        // find holders far down the list; without a layout it would find none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.name)).getText().toString();
    }

    /** The picker's result, given back to the applet's screen as the system would; the call's answer. */
    private JSONObject result() throws Exception {
        // Mimics the system's return from the picker: the result code and intent recorded on the
        // screen's shadow go to the applet's activity, and after that the call has an answer.
        shadowOf(host.getActivity()).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return new JSONObject(host.answer(call));
    }

    /** The picked place. */
    private JSONObject done() throws Exception {
        // The complete button confirms the current selection and must finish the screen before the
        // result is replayed.
        screen.findViewById(R.id.completeBtn).performClick();
        assertTrue(screen.isFinishing());
        return result();
    }

    @Test
    public void chooseLocationAnswersWithThePickedNearbyPlaceWhereGetLocationPutsTheUser() throws Exception {
        // getLocation runs with the active network marked as having internet. Its gcj02 answer is
        // compared with the pick further down.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        int located = host.start("getLocation", "{\"type\":\"gcj02\"}");
        userAtTiananmen();
        // awaitAnswer returns once the simulated fix has let getLocation answer.
        JSONObject user = host.awaitAnswer(located);

        RecyclerView list = openPicker("{}");
        // The first page holds 20 of the 22 places that the scrolling test counts in all.
        assertEquals(20, list.getAdapter().getItemCount());
        // the places nearest the user first
        assertEquals("天安门", name(list, 0));
        // Selects row 0, 天安门; done then confirms it with the complete button.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        JSONObject answer = done();
        assertEquals("chooseLocation:ok", answer.getString("errMsg"));
        assertEquals("天安门", answer.getString("name"));
        // in GCJ-02, the coordinate type the app sets, as getLocation {type: gcj02} answers
        assertEquals(user.getDouble("latitude"), answer.getDouble("latitude"), 1e-4);
        assertEquals(user.getDouble("longitude"), answer.getDouble("longitude"), 1e-4);
    }

    @Test
    public void scrollingToTheEndOfTheListLoadsTheNextPage() throws Exception {
        RecyclerView list = openPicker("{}");
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Laying out at 400 pixels tall lets the scroll be measured against a real viewport;
        // scrolling by 100000 is clamped at the list's end, which asks for page 2.
        list.layout(0, 0, 480, 400);
        list.scrollBy(0, 100000);
        // Idling runs the page-2 search that the scroll posted, bringing the list to 20 + 2 = 22
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
        // Page 2 holds the last 2 places within 5 km.
        assertEquals(22, list.getAdapter().getItemCount());
    }

    @Test
    public void aKeywordSearchListsTheMatchingPlacesAndItsPickAnswers() throws Exception {
        RecyclerView list = openPicker("{}");
        // Opens the search layout, where the keyword is typed next.
        screen.findViewById(R.id.searchEntrance).performClick();
        ((TextView) screen.findViewById(R.id.searchEdt)).setText("公园");
        // The search runs once the typing has paused for 200 ms.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() != 3; i++) {
            // Waits up to 50 rounds of 100 ms, 5 seconds in all, for the three results. The
            // debounce runs on real time, and each round idles the looper so posted results are
            // delivered.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("中山公园", name(list, 0));
        // Position 2 is the third result, which the answer names as 北海公园.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("北海公园", done().getString("name"));
    }

    @Test
    public void givenCoordinatesTheListIsAroundThemNotAroundTheUser() throws Exception {
        // The Bund in GCJ-02, the coordinate type the app sets.
        RecyclerView list = openPicker("{\"latitude\":31.239499,\"longitude\":121.49077}");
        // Around the given point the list holds 4 places, with 外滩 first rather than a place near
        // the user.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("外滩", name(list, 0));
        // The first place is selected as the list comes.
        JSONObject answer = done();
        assertEquals("外滩", answer.getString("name"));
        // The answered latitude matches the given one to 1e-6, so the given GCJ-02 point comes
        // back without any conversion shifting it.
        assertEquals(31.239499, answer.getDouble("latitude"), 1e-6);
    }

    @Test
    public void backLeavesTheSearchFirstThenCancelsTheCall() throws Exception {
        openPicker("{}");
        screen.findViewById(R.id.searchEntrance).performClick();
        // The first back press only hides the search layout and leaves the screen open; the second
        // finishes it.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.searchLayout).getVisibility());
        assertTrue(!screen.isFinishing());
        screen.onBackPressed();
        // result() replays the cancelled finish, which the applet answers as chooseLocation:fail
        // cancel.
        assertEquals("chooseLocation:fail cancel", result().getString("errMsg"));
    }

    @Test
    public void openLocationShowsThePlaceAndItsNameOrAPlainTitle() throws Exception {
        // openLocation answers ok at once and starts LocationActivity with a plain start, so
        // getNextStartedActivity (not the for-result variant) finds it.
        assertEquals("openLocation:ok", host.call("openLocation",
                "{\"latitude\":31.24518,\"longitude\":121.49737,\"name\":\"外滩\",\"address\":\"中山东一路\"}").getString("errMsg"));
        screen = Robolectric.buildActivity(LocationActivity.class, shadowOf(host.getActivity()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("外滩", ((TextView) screen.findViewById(R.id.nameTv)).getText().toString());
        assertEquals("中山东一路", ((TextView) screen.findViewById(R.id.addressTv)).getText().toString());
        // The first fragment is Baidu's map, and its status target is the point the camera centres
        // on.
        com.baidu.mapapi.map.SupportMapFragment map = (com.baidu.mapapi.map.SupportMapFragment)
                screen.getSupportFragmentManager().getFragments().get(0);
        assertEquals(31.24518, map.getBaiduMap().getMapStatus().target.latitude, 1e-6);

        // Without a name or address, the title falls back to fin_mop_plugins_location2 and the
        // address row is hidden.
        host.call("openLocation", "{\"latitude\":31.24518,\"longitude\":121.49737}");
        screen = Robolectric.buildActivity(LocationActivity.class, shadowOf(host.getActivity()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.fin_mop_plugins_location2), ((TextView) screen.findViewById(R.id.nameTv)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.addressTv).getVisibility());
    }

    @Test
    public void openLocationShowsAWgs84PointAtItsGcj02PlaceAndItsNavigationButtonOffersTheMapApps() throws Exception {
        // Only this package is installed, so the navigation chooser shows the Baidu button and
        // hides the AMap one.
        android.content.pm.PackageInfo baidu = new android.content.pm.PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(context.getPackageManager()).installPackage(baidu);
        // From the JS SDK, coordinateType 1 marks WGS-84: Tian'anmen's GPS point is GCJ-02 39.908771, 116.397581.
        host.call("openLocation", "{\"latitude\":39.90737,\"longitude\":116.39134,\"name\":\"天安门\",\"invokeByJSSDK\":true,\"coordinateType\":1}");
        screen = Robolectric.buildActivity(LocationActivity.class, shadowOf(host.getActivity()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.baidu.mapapi.model.LatLng shown = ((com.baidu.mapapi.map.SupportMapFragment)
                screen.getSupportFragmentManager().getFragments().get(0)).getBaiduMap().getMapStatus().target;
        // The map shows the converted GCJ-02 point rather than the WGS-84 input 39.90737,
        // 116.39134, and it matches to the sixth decimal.
        assertEquals(39.908771, shown.latitude, 1e-6);
        assertEquals(116.397581, shown.longitude, 1e-6);

        screen.findViewById(R.id.navigationIv).performClick();
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.baiduMapBtn).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.amapBtn).getVisibility());
        // The Baidu button starts an intent aimed at that package. Its query carries the place
        // name with the GCJ-02 latlng as destination, and gcj02 as coord_type.
        chooser.findViewById(R.id.baiduMapBtn).performClick();
        android.content.Intent route = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        assertEquals("name:天安门|latlng:39.908771,116.397581", route.getData().getQueryParameter("destination"));
        assertEquals("gcj02", route.getData().getQueryParameter("coord_type"));
    }

    @Test
    public void withTencentsOrAMapsSdksThePickerShowsTheirMapAndPlaces() throws Exception {
        // Selects Tencent's SDKs with both privacy agreements and a key stored, then reopens the
        // host so that fresh plug-ins read these settings.
        MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.TENCENT);
        MapPrivacyPrefs.setTencentMapAgreePrivacy(context, true);
        MapPrivacyPrefs.setTencentLocationAgreePrivacy(context, true);
        MapPrivacyPrefs.setSecretKey(context, "key");
        reopen();
        RecyclerView list = openPicker("{}");
        // The type of the first fragment shows which SDK's map the picker built.
        assertTrue(screen.getSupportFragmentManager().getFragments().get(0)
                instanceof com.syvonix.mop.plugins.maps.location.chooseopen.amap.TencentMapFragment);
        assertEquals(20, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("国家大剧院", done().getString("name"));

        // The same path with AMap's SDKs. Here 中山公园 heads the list while row 1 is still 国家大剧院.
        MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.AMAP);
        MapPrivacyPrefs.setAmapAgreePrivacy(context, true, true, true);
        reopen();
        list = openPicker("{}");
        assertTrue(screen.getSupportFragmentManager().getFragments().get(0)
                instanceof com.syvonix.mop.plugins.maps.location.chooseopen.amap.LocationMapFragment);
        assertEquals("中山公园", name(list, 0));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("国家大剧院", done().getString("name"));
    }
}
