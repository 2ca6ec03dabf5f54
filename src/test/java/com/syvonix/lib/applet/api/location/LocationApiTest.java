/*
 * Tests startLocationUpdate, stopLocationUpdate and startLocationUpdateBackground through a
 * BridgeHost. Setup selects the maps plug-in's client, agrees to its privacy terms, grants
 * location permissions and enables the GPS provider on the shadow LocationManager. Before each
 * call, the user's scope answer is recorded through AppletScopeManager. Fixes are fed in with
 * simulateLocation, and the main looper is idled so their callbacks run. The count of GPS requests
 * registered on the shadow manager shows whether the client is listening. That count is how the
 * tests see a stopped screen pause updates and stopLocationUpdate end them.
 */
package com.syvonix.lib.applet.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The applet's location updates (LocationApi) through the bridge of an applet screen opened behind
 * the sdk-key check: the client the code picks is the maps plug-in's (Baidu's, the app's choice,
 * on its stand-in over the system's provider), whose fixes go to the service layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class LocationApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    private BridgeHost host;

    @Before
    public void openTheApplet() throws Exception {
        // Both preferences are written before the host is built, so they are in place when the
        // applet opens.
        MapPrivacyPrefs.setBaiduLocationAgreePrivacy(app, true);
        MapPrivacyPrefs.setUsingMap(app, MapSDKInitializer.UsingMap.BAIDU);
        // Permissions are granted on the application's shadow, so runtime permission checks pass
        // without any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    private void scope(String scope, boolean allowed) {
        // Records the user's answer for a scope as a finished permission prompt would, through a
        // new manager bound to this screen and applet id.
        new AppletScopeManager(host.getActivity(), host.getAppId()).authResultCallback(scope, allowed);
    }

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The accuracy of 8 is what horizontalAccuracy is later compared with exactly.
        l.setAccuracy(8f);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime timestamp are current, so the fix
        // reads as fresh.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(l);
        // The shadow hands the fix to listeners through the main looper; idling runs them before
        // the test waits for the event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updatesGoToTheServiceLayerUntilStoppedAndPauseWithTheScreen() throws Exception {
        scope("scope.userLocation", true);
        assertEquals("startLocationUpdate:ok", host.call("startLocationUpdate", "{\"type\":\"wgs84\"}").getString("errMsg"));
        fix(31.2304, 121.4737);
        JSONObject change = new JSONObject(host.awaitEvent("onLocationChange ").substring("onLocationChange ".length()));
        assertEquals("wgs84", change.getString("type"));
        // Baidu's SDK gives no WGS-84: its GCJ-02 fix is converted back, to within metres.
        assertEquals(31.2304, change.getDouble("latitude"), 1e-4);
        assertEquals(8.0, change.getDouble("horizontalAccuracy"), 0.0);

        // The screen stopped: a foreground client stops its updates, and takes them again at the start.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(host.getActivity());
        // With the screen stopped, no GPS request remains registered.
        assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(host.getActivity());
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        assertEquals("stopLocationUpdate:ok", host.call("stopLocationUpdate", "{}").getString("errMsg"));
        // Stopping the API removes the request for good, unlike the pause on the screen's stop.
        assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // A second stop fails with a message that has no API prefix.
        assertEquals("location update not enabled",
                host.call("stopLocationUpdate", "{}").getString("errMsg"));
    }

    @Test
    public void aRefusedScopeStartsNothing() throws Exception {
        scope("scope.userLocation", false);
        assertEquals("unauthorized, The user has not granted location permissions",
                host.call("startLocationUpdate", "{}").getString("errMsg"));
        // With the scope refused, no request reaches the location manager.
        assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void backgroundUpdatesRunInTheForegroundServiceAndGoOnWhenTheScreenStops() throws Exception {
        scope("scope.userLocationBackground", true);
        // The background start answers nothing at once; its ok arrives later as answer 1.
        assertNull(host.call("startLocationUpdateBackground", "{}"));
        // No other applet answers the broadcast within 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals("startLocationUpdateBackground:ok", new JSONObject(host.answer(1)).getString("errMsg"));
        // getNextStartedService returns the services started so far, in order.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(FinAppLocationForegroundService.class.getName(), service.getComponent().getClassName());

        InstrumentationRegistry.getInstrumentation().callActivityOnStop(host.getActivity());
        fix(31.2304, 121.4737);
        // With the screen stopped, a fix still produces an event; for an empty request its type is
        // gcj02.
        assertTrue(host.awaitEvent("onLocationChange ").contains("\"type\":\"gcj02\""));
    }
}
