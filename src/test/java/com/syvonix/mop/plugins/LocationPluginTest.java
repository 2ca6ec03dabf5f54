/*
 * Drives getLocation end to end through a BridgeHost applet under Robolectric, with the shadow
 * LocationManager and ConnectivityManager standing in for the system. Each test first records the
 * userLocation scope answer, then sets provider, location-service, permission or network state and
 * calls the API; when call returns null, the test pushes a fix or advances the main looper before
 * reading the delayed answer with answer(n). Setup grants both location permissions and an
 * internet-capable network, so each failure comes only from the state its test changes.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.TimeUnit;

/**
 * The plug-ins join the applet's JS APIs (ApiHost asks FinPluginClient's manager for them): a
 * launched applet's getLocation (BridgeHost) reaches the location plug-in, which asks the scope and the permissions, then the system provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class LocationPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * A fresh applet for each test, opened in setup and closed in teardown.
     */
    private BridgeHost host;

    @Before
    public void openTheApplet() throws Exception {
        host = new BridgeHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The host's network, as the system would report it.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Marks the active network as having internet; the last test clears these capabilities and
        // getLocation then fails at once with ERROR_NETWORK.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void close() {
        host.close();
    }

    private void scope(boolean allowed) {
        // Stores the user's answer for scope.userLocation as the auth prompt's callback would, for
        // the opened applet's activity and app id.
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback("scope.userLocation", allowed);
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(15f);
        // Wall time and elapsed realtime make the fix current and, with provider and accuracy, a
        // complete Location in Android's sense.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void getLocationAnswersWithTheSystemProvidersFix() throws Exception {
        scope(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A null return means the answer comes later, once a fix arrives.
        assertNull(host.call("getLocation", "{\"type\":\"wgs84\"}"));
        shadowOf(locations).simulateLocation(fix(48.8584, 2.2945));
        // Runs the location callback posted to the main looper; the 15 m accuracy set in fix must
        // come back as horizontalAccuracy.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = new JSONObject(host.answer(1));
        assertEquals("getLocation:ok", answer.getString("errMsg"));
        assertEquals("wgs84", answer.getString("type"));
        assertEquals(48.8584, answer.getDouble("latitude"), 0.0);
        assertEquals(2.2945, answer.getDouble("longitude"), 0.0);
        assertEquals(15.0, answer.getDouble("horizontalAccuracy"), 0.0);

        // Asked in GCJ-02: a fix in China is shifted (Tian'anmen's GPS point is 39.908771, 116.397581).
        assertNull(host.call("getLocation", "{\"type\":\"gcj02\"}"));
        // 39.908771 − 39.90737 = 0.001401 degrees: the answer's latitude is this device fix
        // shifted north into GCJ-02, checked to 1e-6.
        shadowOf(locations).simulateLocation(fix(39.90737, 116.39134));
        shadowOf(Looper.getMainLooper()).idle();
        answer = new JSONObject(host.answer(2));
        assertEquals("gcj02", answer.getString("type"));
        assertEquals(39.908771, answer.getDouble("latitude"), 1e-6);
    }

    @Test
    public void aRefusedScopeIsAnsweredAsAuthDenyWithoutLocating() throws Exception {
        scope(false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        JSONObject answer = host.call("getLocation", "{}");
        assertEquals("getLocation:fail auth deny", answer.getString("errMsg"));
        // A refused scope must not even register a request with the network provider.
        assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void withLocationOffTheTimeoutAsksToTurnItOnAndWithoutNetworkNothingStarts() throws Exception {
        scope(true);
        shadowOf(locations).setLocationEnabled(false);
        assertNull(host.call("getLocation", "{}"));
        // With location services off, advancing 26 seconds lets the plug-in's timeout fire, so the
        // test passes only if that timeout is at most 26 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(26, TimeUnit.SECONDS);
        assertEquals("getLocation:fail " + context.getString(R.string.fin_mop_plugins_open_location_service_tip),
                new JSONObject(host.answer(1)).getString("errMsg"));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty capabilities mean no internet, and this time call answers synchronously instead of
        // returning null.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertEquals("getLocation:fail ERROR_NETWORK", host.call("getLocation", "{}").getString("errMsg"));
    }

    @Test
    public void withoutTheLocationPermissionsItFailsAsUnauthorizedOrAsDisallowed() throws Exception {
        scope(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(host.call("getLocation", "{}"));
        ShadowActivity.PermissionsRequest asked = shadowOf(host.getActivity()).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, given for both permissions the plug-in asked
        // for.
        host.getActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("getLocation:fail unauthorized, permissions: " + Manifest.permission.ACCESS_FINE_LOCATION + ","
                + Manifest.permission.ACCESS_COARSE_LOCATION, new JSONObject(host.answer(1)).getString("errMsg"));
        // The refusal is kept as the scope's answer.
        assertEquals("getLocation:fail auth deny", host.call("getLocation", "{}").getString("errMsg"));

        // The host app forbids the SDK to ask for permissions.
        scope(true);
        // With the scope granted again and the permissions still denied, this flag makes the call
        // fail at once instead of asking.
        FinAppEnv.getFinAppConfig().setDisableRequestPermissions(true);
        assertEquals("getLocation:fail auth deny, the user disabled the permission", host.call("getLocation", "{}").getString("errMsg"));
    }
}
