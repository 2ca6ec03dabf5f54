/*
 * Calls choosePoi as a launched applet does and builds ChoosePoiActivity by hand from the intent
 * the applet's activity recorded. Setup selects Baidu's SDKs, agrees to their privacy terms,
 * grants location permissions, opens a BridgeHost and allows scope.userLocation. Only openChooser
 * and the getLocation test enable the network provider, so the last test, which enables nothing,
 * sees the chooser fail to locate. A row pick or back finishes the screen, and result replays its
 * result code and intent to the applet's activity to get the call's answer.
 */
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
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity;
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
 * choosePoi from a launched applet's service (BridgeHost): the POI chooser locates the user (Baidu's location SDK, from Robolectric's LocationManager),
 * lists the nearby places by pages of 20 under the "do not show location" and city rows, searches
 * by keyword, and its pick (in GCJ-02, where getLocation puts the user) or cancel answers the call
 * (the Baidu search stand-in computes from its place book).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class ChoosePoiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Reassigned when the Tencent test reopens the applet.
     */
    private BridgeHost host;
    private ChoosePoiActivity screen;
    /**
     * The pending startActivityForResult recorded by the shadow; result() replays its intent.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * The id that host.start returned for choosePoi, used to fetch its answer.
     */
    private int call;

    @Before
    public void openTheApplet() throws Exception {
        MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.BAIDU);
        MapSDKInitializer.setBaiduMapAgreePrivacy(context, true);
        MapSDKInitializer.setBaiduLocationAgreePrivacy(context, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = new BridgeHost();
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.userLocation", true);
    }

    @After
    public void close() {
        host.close();
    }

    /** The device's fix at Tian'anmen (WGS-84), from the network. */
    private void userAtTiananmen() {
        // Only a network fix is simulated, because the network provider is the one these tests
        // enable.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.90737);
        fix.setLongitude(116.39134);
        fix.setAccuracy(15f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** choosePoi as the applet calls it: the chooser opens, located at Tian'anmen (WGS-84). */
    private RecyclerView openChooser() throws Exception {
        // start returns without waiting, so the answer stays null while the chooser is open.
        call = host.start("choosePoi", "{}");
        assertNull(host.answer(call));
        started = shadowOf(host.getActivity()).getNextStartedActivityForResult();
        // The plug-in's request code for the chooser, which the test pins.
        assertEquals(20310, started.requestCode);
        // Enabled before the activity is built; the location-off test skips this step and gets the
        // failure path.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        screen = Robolectric.buildActivity(ChoosePoiActivity.class, started.intent).setup().get();
        userAtTiananmen();
        return screen.findViewById(com.syvonix.mop.plugins.maps.R.id.locationRv);
    }

    private static String name(RecyclerView list, int position) {
        // measure(0, 0) passes UNSPECIFIED specs, so the list measures to its content. The 480 by
        // 20000 layout then gives every row a holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 20000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(com.syvonix.mop.plugins.maps.R.id.nameTv)).getText().toString();
    }

    /** The chooser's result, given back to the applet's screen as the system would; the call's answer. */
    private JSONObject result() throws Exception {
        shadowOf(host.getActivity()).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return new JSONObject(host.answer(call));
    }

    /** The screen's pick. */
    private JSONObject pick(RecyclerView list, int position) throws Exception {
        // A row click both picks and finishes the chooser; no confirm button is involved.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(screen.isFinishing());
        return result();
    }

    @Test
    public void choosePoiAnswersWithThePickedNearbyPlaceWhereGetLocationPutsTheUser() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        int located = host.start("getLocation", "{\"type\":\"gcj02\"}");
        userAtTiananmen();
        JSONObject user = host.awaitAnswer(located);

        // The 23 rows are the no-location row, the city row, 20 places and the load-more row, so
        // places start at position 2.
        RecyclerView list = openChooser();
        // "do not show location", the city, 20 places nearest first, and the load-more row.
        assertEquals(23, list.getAdapter().getItemCount());
        assertEquals("北京市", name(list, 1));
        assertEquals("天安门", name(list, 2));
        JSONObject answer = pick(list, 2);
        assertEquals("choosePoi:ok", answer.getString("errMsg"));
        // Type 2 marks a place pick; the city-row test expects type 1 with no name.
        assertEquals(2, answer.getInt("type"));
        assertEquals("北京市", answer.getString("city"));
        assertEquals("天安门", answer.getString("name"));
        // The region (province, city, district) is put before the street address once.
        assertTrue(answer.getString("address").matches("北京市(北京市)?东城区东长安街1号"));
        // in GCJ-02, the coordinate type the app sets (the place book's BD-09 converted), as getLocation answers
        assertEquals(39.908776, answer.getDouble("latitude"), 1e-6);
        // The coordinates are checked against fixed values to 1e-6 and against the getLocation
        // answer to 1e-4.
        assertEquals(116.39759, answer.getDouble("longitude"), 1e-6);
        assertEquals(user.getDouble("latitude"), answer.getDouble("latitude"), 1e-4);
        assertEquals(user.getDouble("longitude"), answer.getDouble("longitude"), 1e-4);
    }

    @Test
    public void theHeaderRowsAnswerWithoutAPlaceAndScrollingToTheEndLoadsTheNextPage() throws Exception {
        RecyclerView list = openChooser();
        // Position 22 is the load-more row. The 2 extra places replace it, giving 23 − 1 + 2 = 24
        // rows, because a short page leaves no load-more row.
        list.scrollToPosition(22);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 2 holds the last 2 places within 5 km; a short page ends the list.
        assertEquals(24, list.getAdapter().getItemCount());
        // Scrolls back to the top and lays out, so position 1, the city row, has a holder to
        // click.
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
        // One idle of the main looper delivers the keyword results here, with no wait loop.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView results = screen.findViewById(com.syvonix.mop.plugins.maps.R.id.searchRv);
        assertEquals(3, results.getAdapter().getItemCount());
        assertEquals("中山公园", name(results, 0));
        assertEquals("北海公园", name(results, 2));
        // Picks the middle result, 景山公园.
        assertEquals("景山公园", pick(results, 1).getString("name"));
    }

    @Test
    public void aNewKeywordReplacesTheOldResultsThoughTheyOfferMore() throws Exception {
        openChooser();
        EditText search = screen.findViewById(com.syvonix.mop.plugins.maps.R.id.searchEdt);
        RecyclerView results = screen.findViewById(com.syvonix.mop.plugins.maps.R.id.searchRv);
        search.setText("北京");
        shadowOf(Looper.getMainLooper()).idle();
        // 21 rows means 20 results plus a load-more row, showing that the 北京 search offers more.
        assertEquals(21, results.getAdapter().getItemCount());
        // The old list is laid out to its load-more row before the new keyword's first page comes.
        search.setText("公园");
        // The old list is laid out while its load-more row is still there. The new keyword's first
        // page must still replace it, ending at exactly 3 rows.
        results.measure(0, 0);
        results.layout(0, 0, 480, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, results.getAdapter().getItemCount());
        assertEquals("中山公园", name(results, 0));
    }

    @Test
    public void leavingTheChooserCancelsTheCall() throws Exception {
        openChooser();
        // Back finishes with RESULT_CANCELED, which result() replays as choosePoi:fail cancel.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("choosePoi:fail cancel", result().getString("errMsg"));
    }

    @Test
    public void aRefusedLocationScopeIsAnsweredAsAuthDenyWithoutOpeningTheChooser() throws Exception {
        // With the scope refused, the call answers auth deny at once and no activity is started.
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.userLocation", false);
        assertEquals("choosePoi:fail auth deny", host.call("choosePoi", "{}").getString("errMsg"));
        assertNull(shadowOf(host.getActivity()).getNextStartedActivity());
    }

    @Test
    public void withTencentsSdksTheChooserListsAndSearchesTencentsPlaces() throws Exception {
        // Selects Tencent's SDKs with privacy agreed and a key stored, before the host is reopened
        // below.
        MapSDKInitializer.setUsingMap(context, MapSDKInitializer.UsingMap.TENCENT);
        MapPrivacyPrefs.setTencentMapAgreePrivacy(context, true);
        MapPrivacyPrefs.setTencentLocationAgreePrivacy(context, true);
        MapPrivacyPrefs.setSecretKey(context, "key");
        // the applet opened anew: its plug-ins take the SDKs the app's settings name as they are made
        host.close();
        host = new BridgeHost();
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
        // The address is checked exactly, while the latitude is checked only to 1e-3.
        assertEquals("北京市东城区中华路4号", answer.getString("address"));
        assertEquals(39.9099, answer.getDouble("latitude"), 1e-3);
    }

    @Test
    public void withLocationOffTheChooserSaysItCouldNotLocateAndListsNothing() throws Exception {
        // A null answer means the chooser was started. This test never enabled the network
        // provider, so the chooser cannot locate.
        assertNull(host.call("choosePoi", "{}"));
        screen = Robolectric.buildActivity(ChoosePoiActivity.class,
                shadowOf(host.getActivity()).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed location shows the failure toast, hides the progress bar and leaves the list
        // empty.
        assertEquals(screen.getString(com.syvonix.mop.plugins.maps.R.string.fin_mop_plugins_msg_location_failure),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.GONE, screen.findViewById(com.syvonix.mop.plugins.maps.R.id.locationPb).getVisibility());
        assertEquals(0, ((RecyclerView) screen.findViewById(com.syvonix.mop.plugins.maps.R.id.locationRv)).getAdapter().getItemCount());
    }
}
