/*
 * Drives the location method channel through AppHarness, the way the Flutter side would call it.
 * Robolectric's shadows supply permission grants, the LocationManager, the main looper's clock and
 * started activities. The tests cover init and the permission and settings checks, and a located
 * reply with its address fields and BD-09 coordinates. They also cover the staged timeouts,
 * cancelling callers that share one run, a refused permission prompt, the snapshot file and the
 * settings intents. Calls that answer later are sent with send() and advanced by idling the
 * looper, so every deadline is reached in virtual time.
 */
package location.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.obsavel.app.AppHarness;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The yy_location channel, as MainActivity registers it; fixes come from Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {
    private static final String CHANNEL = "yy_location";
    /**
     * The request code the plugin is expected to use when it asks for location permission; the
     * refusal test checks the recorded request against it.
     */
    private static final int PERMISSION_REQUEST = 5001027;
    private AppHarness app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = AppHarness.start();
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Delivers a call without waiting for its reply. */
    private AppHarness.Reply send(String method, Object args) {
        AppHarness.Reply reply = new AppHarness.Reply();
        // This goes straight to the registered handler instead of through app.call, so the reply
        // can be inspected while it is still open. idle() then runs whatever the handler posted to
        // the main looper.
        app.messenger.getMethodCallHandler(CHANNEL).onMethodCall(new MethodCall(method, args), reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private static void idleFor(long ms) {
        // Advances the looper's fake clock and fires every delayed message that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void grantLocation() {
        // Fine and coarse are both granted, so locating starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A WGS-84 fix near Tiananmen, as a device would give it. */
    private static Location fix(String provider) {
        Location location = new Location(provider);
        location.setLatitude(39.9075);
        location.setLongitude(116.3913);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void initAgreesAndTheChecksReadPermissionAndLocationSettings() {
        // init answers at once. Before any grant, the plugin reports the permission as neither
        // denied nor authorized.
        assertTrue(app.call(CHANNEL, "init", map("apiKey", "key")).done);
        assertEquals(false, app.call(CHANNEL, "isDenied", null).value);
        assertEquals(false, app.call(CHANNEL, "isAuthorized", null).value);
        // Coarse location alone is enough for isAuthorized to answer true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(true, app.call(CHANNEL, "isAuthorized", null).value);

        // isLocationServiceEnabled follows the LocationManager's overall switch in both
        // directions.
        shadowOf(locationManager).setLocationEnabled(true);
        assertEquals(true, app.call(CHANNEL, "isLocationServiceEnabled", null).value);
        shadowOf(locationManager).setLocationEnabled(false);
        assertEquals(false, app.call(CHANNEL, "isLocationServiceEnabled", null).value);
    }

    @Test
    public void getLocationToAppAnswersWithTheBd09FixAndItsAddress() {
        grantLocation();
        AppHarness.Reply reply = send("getLocationToApp", null);
        // No fix has arrived yet, so the call is still open.
        assertFalse(reply.done);

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER));
        // A short idle lets the fix handling and the posted reply run.
        idleFor(10);

        // The value holds latitude and longitude as strings, plus an info map of address fields.
        Map<?, ?> value = (Map<?, ?>) reply.value;
        Map<?, ?> info = (Map<?, ?>) value.get("info");
        assertEquals("北京市", info.get("province"));
        assertEquals("北京市", info.get("city"));
        assertEquals("东城区", info.get("county"));
        assertEquals("110101", info.get("adCode"));
        assertEquals("131", info.get("cityCode"));
        assertEquals("0", info.get("countryCode"));
        assertTrue(((String) info.get("address")).contains("东长安街"));
        // WGS-84 (39.9075, 116.3913) is about (39.915, 116.404) in BD-09.
        assertEquals(39.915, Double.parseDouble((String) value.get("latitude")), 0.002);
        assertEquals(116.404, Double.parseDouble((String) value.get("longitude")), 0.002);
    }

    @Test
    public void highAccuracyStageFallsBackToBatterySavingThenTheDeadlineFails() {
        grantLocation();
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHarness.Reply first = send("getLocationToApp", null);
        // No fix arrives at all. Idling 16.1 s passes both 8 s stages, so the call fails with code
        // -1.
        idleFor(16_100);
        assertEquals("-1", first.errorCode);
        assertEquals("定位超时", first.errorMessage);

        AppHarness.Reply second = send("getLocationToApp", null);
        // Idling 8.1 s ends only the first stage, which leaves the call open in the second.
        idleFor(8_100);
        // The GPS stage gave nothing in 8 s: the network stage runs and takes a network fix.
        assertFalse(second.done);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER));
        idleFor(10);
        // In the network stage a GPS fix does not answer the call; only the network fix below
        // does.
        assertFalse(second.done);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
        idleFor(10);
        assertEquals("北京市", ((Map<?, ?>) ((Map<?, ?>) second.value).get("info")).get("city"));
    }

    @Test
    public void queuedCallersShareOneRunAndCancelLocateFailsThemAll() {
        grantLocation();
        AppHarness.Reply first = send("getLocationToApp", null);
        // A second caller sent while the first is still waiting; the cancel below must answer both
        // of them.
        AppHarness.Reply second = send("getLocationToApp", null);

        // cancelLocate itself answers done with a null value, and every waiting caller fails with
        // the cancel message.
        AppHarness.Reply cancel = send("cancelLocate", null);

        assertTrue(cancel.done);
        assertNull(cancel.value);
        assertEquals("定位已取消", first.errorMessage);
        assertEquals("定位已取消", second.errorMessage);
        // A fix after the cancel answers nobody twice and starts nothing.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER));
        idleFor(10);
        // The first reply still holds the cancel error, so the late fix did not answer it a second
        // time.
        assertEquals("-1", first.errorCode);
    }

    @Test
    public void withoutPermissionItAsksAndARefusalFailsTheCall() {
        AppHarness.Reply reply = send("getLocationToApp", null);

        // No permission was granted, so the call should have opened the system permission prompt
        // on the activity.
        ShadowActivity activity = shadowOf(app.controller.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(PERMISSION_REQUEST, request.requestCode);
        // Both permissions are denied, so the reply fails with code -1 once the looper has idled.
        app.controller.get().onRequestPermissionsResult(PERMISSION_REQUEST, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idleFor(10);

        assertEquals("-1", reply.errorCode);
        assertEquals("用户拒绝了部分权限", reply.errorMessage);
    }

    @Test
    public void captureMapSnapshotSavesA600By360PngInTheCacheDir() {
        // Coordinates go in as strings, and the reply echoes them back unchanged.
        AppHarness.Reply reply = app.call(CHANNEL, "captureMapSnapshot", map("latitude", "39.915119", "longitude", "116.403963"));

        Map<?, ?> value = (Map<?, ?>) reply.value;
        File file = new File((String) value.get("path"));
        // The PNG lies directly in the app's cache directory and decodes at 600 by 360 pixels.
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), file.getParentFile());
        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        assertEquals(600, png.getWidth());
        assertEquals(360, png.getHeight());
        assertEquals(600, value.get("width"));
        assertEquals("39.915119", value.get("latitude"));

        // Coordinates that don't parse give null.
        assertNull(app.call(CHANNEL, "captureMapSnapshot", map("latitude", "north", "longitude", "1")).value);
    }

    @Test
    public void settingsCallsOpenTheSystemScreens() {
        ShadowActivity activity = shadowOf(app.controller.get());
        app.call(CHANNEL, "openLocationServiceSettings", null);
        // getNextStartedActivity hands back intents in start order, so each assertion reads the
        // intent started by the call just made.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, activity.getNextStartedActivity().getAction());

        app.call(CHANNEL, "openSettings", null);
        Intent details = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for the app's own package through a package: URI.
        assertEquals("package:com.obsavel.app", details.getDataString());
    }

    /**
     * Builds a map from alternating keys and values, and a repeated key keeps its last value. An
     * odd count throws ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException.
     */
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }
}
