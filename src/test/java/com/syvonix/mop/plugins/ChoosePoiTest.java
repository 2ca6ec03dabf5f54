package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.api.LegacyBridgeHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * choosePoi from an applet (the screen opened behind the sdk-key check, the call played at ApiHost):
 * the POI chooser locates the user (Baidu's location SDK, from Robolectric's LocationManager),
 * lists the nearby places by pages of 20 under the "do not show location" and city rows, searches
 * by keyword, and its pick or cancel answers the call (the Baidu search stand-in computes from its
 * place book).
 */
@RunWith(RobolectricTestRunner.class)
public class ChoosePoiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LegacyBridgeHost host;
    private ChoosePoiActivity screen;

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

    /** choosePoi as the applet calls it: the chooser opens, located at Tian'anmen (WGS-84). */
    private RecyclerView openChooser() throws Exception {
        assertNull(host.call("choosePoi", "{}"));
        ShadowActivity.IntentForResult started = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        assertEquals(20310, started.requestCode);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<ChoosePoiActivity> controller = Robolectric.buildActivity(ChoosePoiActivity.class, started.intent).setup();
        screen = controller.get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.90737);
        fix.setLongitude(116.39134);
        fix.setAccuracy(15f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(com.syvonix.mop.plugins.maps.R.id.locationRv);
    }

    private static String name(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 20000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(com.syvonix.mop.plugins.maps.R.id.nameTv)).getText().toString();
    }

    /** The screen's pick, handed back to the plug-in as the applet screen would. */
    private JSONObject pick(RecyclerView list, int position) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(screen.isFinishing());
        host.apis.onActivityResult(20310, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return new JSONObject(host.answer("cb1"));
    }

    @Test
    public void choosePoiAnswersWithThePickedNearbyPlace() throws Exception {
        RecyclerView list = openChooser();
        // "do not show location", the city, 20 places nearest first, and the load-more row.
        assertEquals(23, list.getAdapter().getItemCount());
        assertEquals("北京市", name(list, 1));
        assertEquals("天安门", name(list, 2));
        JSONObject answer = pick(list, 2);
        assertEquals("choosePoi:ok", answer.getString("errMsg"));
        assertEquals(2, answer.getInt("type"));
        assertEquals("北京市", answer.getString("city"));
        assertEquals("天安门", answer.getString("name"));
        // The region (province, city, district) is put before the street address once.
        assertTrue(answer.getString("address").matches("北京市(北京市)?东城区东长安街1号"));
        // in GCJ-02, the coordinate type the app sets (the place book's BD-09 converted)
        assertEquals(39.908776, answer.getDouble("latitude"), 1e-6);
        assertEquals(116.39759, answer.getDouble("longitude"), 1e-6);
    }

    @Test
    public void theHeaderRowsAnswerWithoutAPlaceAndScrollingToTheEndLoadsTheNextPage() throws Exception {
        RecyclerView list = openChooser();
        list.scrollToPosition(22);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 2 holds the last 2 places within 5 km; a short page ends the list.
        assertEquals(24, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        name(list, 0);
        JSONObject answer = pick(list, 1);
        assertEquals(1, answer.getInt("type"));
        assertEquals("北京市", answer.getString("city"));
        assertTrue(!answer.has("name"));
    }

    @Test
    public void aKeywordSearchListsTheMatchingPlacesNearestFirst() throws Exception {
        openChooser();
        EditText search = screen.findViewById(com.syvonix.mop.plugins.maps.R.id.searchEdt);
        search.setText("公园");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView results = screen.findViewById(com.syvonix.mop.plugins.maps.R.id.searchRv);
        assertEquals(3, results.getAdapter().getItemCount());
        assertEquals("中山公园", name(results, 0));
        assertEquals("北海公园", name(results, 2));
        assertEquals("景山公园", pick(results, 1).getString("name"));
    }

    @Test
    public void leavingTheChooserCancelsTheCall() throws Exception {
        openChooser();
        screen.onBackPressed();
        host.apis.onActivityResult(20310, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("choosePoi:fail cancel", new JSONObject(host.answer("cb1")).getString("errMsg"));
    }

    @Test
    public void aRefusedLocationScopeIsAnsweredAsAuthDenyWithoutOpeningTheChooser() throws Exception {
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.userLocation", false);
        assertEquals("choosePoi:fail auth deny", host.call("choosePoi", "{}").getString("errMsg"));
        assertNull(shadowOf(host.getActivity()).getNextStartedActivityForResult());
    }

    @Test
    public void withTencentsSdksTheChooserListsAndSearchesTencentsPlaces() throws Exception {
        MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.TENCENT);
        MapPrivacyPrefs.setTencentMapAgreePrivacy(context, true);
        MapPrivacyPrefs.setTencentLocationAgreePrivacy(context, true);
        MapPrivacyPrefs.setSecretKey(context, "key");
        host = new LegacyBridgeHost(null);
        RecyclerView list = openChooser();
        assertEquals(23, list.getAdapter().getItemCount());
        assertEquals("北京市", name(list, 1));
        assertEquals("天安门", name(list, 2));
        ((EditText) screen.findViewById(com.syvonix.mop.plugins.maps.R.id.searchEdt)).setText("公园");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView results = screen.findViewById(com.syvonix.mop.plugins.maps.R.id.searchRv);
        assertEquals(3, results.getAdapter().getItemCount());
        assertEquals("中山公园", name(results, 0));
        JSONObject answer = pick(results, 0);
        assertEquals("北京市东城区中华路4号", answer.getString("address"));
        assertEquals(39.9099, answer.getDouble("latitude"), 1e-3);
    }

    @Test
    public void withLocationOffTheChooserSaysItCouldNotLocateAndListsNothing() throws Exception {
        assertNull(host.call("choosePoi", "{}"));
        screen = Robolectric.buildActivity(ChoosePoiActivity.class,
                shadowOf(host.getActivity()).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(com.syvonix.mop.plugins.maps.R.string.fin_mop_plugins_msg_location_failure),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.GONE, screen.findViewById(com.syvonix.mop.plugins.maps.R.id.locationPb).getVisibility());
        assertEquals(0, ((RecyclerView) screen.findViewById(com.syvonix.mop.plugins.maps.R.id.locationRv)).getAdapter().getItemCount());
    }

    @Test
    @Config(shadows = NativeMapTest.ScriptLog.class)
    public void onALaunchedAppletChoosePoiAnswersInGcj02WhereGetLocationPutsTheUser() throws Exception {
        try (LaunchedApplet applet = new LaunchedApplet()) {
            applet.locationAllowed();
            // the user at Tian'anmen, a place of the book (its WGS-84 point)
            int located = applet.call("getLocation", "{\"type\":\"gcj02\"}");
            applet.userAt(39.907372, 116.391347);
            JSONObject user = applet.answer(located);

            int chosen = applet.call("choosePoi", "{}");
            ShadowActivity.IntentForResult started = shadowOf(applet.activity).getNextStartedActivityForResult();
            screen = Robolectric.buildActivity(ChoosePoiActivity.class, started.intent).setup().get();
            applet.userAt(39.907372, 116.391347);
            // under the two header rows, the places nearest the user first
            assertEquals("天安门", name(screen.findViewById(com.syvonix.mop.plugins.maps.R.id.locationRv), 2));
            ((EditText) screen.findViewById(com.syvonix.mop.plugins.maps.R.id.searchEdt)).setText("天安门");
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView results = screen.findViewById(com.syvonix.mop.plugins.maps.R.id.searchRv);
            assertEquals("天安门", name(results, 0));
            results.findViewHolderForAdapterPosition(0).itemView.performClick();
            applet.result(started, screen);
            JSONObject answer = applet.answer(chosen);
            assertEquals("choosePoi:ok", answer.getString("errMsg"));
            assertEquals("天安门", answer.getString("name"));
            assertEquals(user.getDouble("latitude"), answer.getDouble("latitude"), 1e-4);
            assertEquals(user.getDouble("longitude"), answer.getDouble("longitude"), 1e-4);
        }
    }
}
