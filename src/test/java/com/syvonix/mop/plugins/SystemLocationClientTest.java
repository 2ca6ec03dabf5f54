/*
 * Runs LocationClient against Robolectric's LocationManager. Each test enables providers, starts a
 * request with a Recorder callback, feeds readings through simulateLocation, and advances the main
 * looper, which runs whatever the client posted. With the fourth constructor argument true,
 * readings of 50 m and 100 m accuracy do not end the request but a 10 m GPS reading does, and at
 * the timeout the best reading is reported. With location turned off, the timeout reports the
 * open-location-service tip exactly once.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.syvonix.lib.applet.sdk.location.CoordType;
import com.syvonix.lib.applet.sdk.location.LocationCallback;
import com.syvonix.mop.plugins.modules.location.LocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The system-provider location client (the class the runtime's location factory builds by
 * reflection), over Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemLocationClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Keeps the last result and failure message, and counts failures so that a repeated failure
     * report would show up.
     */
    static final class Recorder implements LocationCallback {
        com.syvonix.lib.applet.sdk.location.model.Location result;
        String failure;
        int failures;

        @Override public void onStartLocation() { }

        @Override public void onFailure(String message) { failure = message; failures++; }

        @Override public void onLocationResult(com.syvonix.lib.applet.sdk.location.model.Location location) { result = location; }
    }

    /**
     * Stamps the reading with the current wall-clock and elapsed-realtime values, as a reading
     * that had just arrived would carry.
     */
    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void aNetworkFixEndsALowAccuracyRequestInTheAskedCoordinates() {
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Recorder cb = new Recorder();
        // Here the fourth argument is false and GCJ02 is asked for, so the first network reading
        // ends the request and is converted.
        new LocationClient(context, true, false, false, CoordType.GCJ02, cb).startLocation();
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.9087, 116.3975, 20f));
        // Idling runs whatever the client posted to the main looper before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(cb.result);
        assertEquals("gcj02", cb.result.getCoordType());
        // Inside China the national offset moves the point a few hundred metres.
        assertEquals(39.9101, cb.result.getLatitude(), 0.0005);
        assertEquals(116.4037, cb.result.getLongitude(), 0.0005);
        // Converting the coordinates leaves the accuracy untouched.
        assertEquals(20.0, cb.result.getAccuracy(), 0.0);
    }

    @Test
    public void highAccuracyWaitsForAPreciseGpsFixAndReportsTheBest() {
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Recorder cb = new Recorder();
        new LocationClient(context, true, false, true, CoordType.WGS84, cb).startLocation();
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 10.0, 20.0, 50f));
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10.5, 20.5, 100f));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the 50 m network reading nor the 100 m GPS reading ends the request, so no
        // result has been reported yet.
        assertNull(cb.result);
        // GPS updates were asked for every 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // After 3 s have passed, a 10 m GPS reading ends the request. It is reported as given,
        // because WGS84 needs no conversion.
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 11.0, 21.0, 10f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wgs84", cb.result.getCoordType());
        assertEquals(11.0, cb.result.getLatitude(), 0.0);
    }

    @Test
    public void atTheTimeoutTheBestFixIsReportedWithTheGpsFixsAltitudeAndSpeed() {
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Recorder cb = new Recorder();
        new LocationClient(context, true, false, true, CoordType.WGS84, cb).startLocation();
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 10.0, 20.0, 50f));
        // Less accurate and from another provider: it does not replace the network fix.
        Location gps = fix(LocationManager.GPS_PROVIDER, 10.5, 20.5, 100f);
        gps.setAltitude(123.0);
        gps.setSpeed(4f);
        shadowOf(manager).simulateLocation(gps);
        // 26 s is past the request's timeout, so the best reading held at that point is reported.
        shadowOf(Looper.getMainLooper()).idleFor(26, TimeUnit.SECONDS);
        // Latitude and accuracy come from the network reading, while the altitude and speed, which
        // it does not have, are taken from the GPS reading.
        assertEquals(10.0, cb.result.getLatitude(), 0.0);
        assertEquals(50.0, cb.result.getAccuracy(), 0.0);
        assertEquals(123.0, cb.result.getAltitude(), 0.0);
        assertEquals(4.0, cb.result.getSpeed(), 0.0);
    }

    @Test
    public void withLocationOffTheTimeoutAsksTheUserToTurnItOn() {
        shadowOf(manager).setLocationEnabled(false);
        Recorder cb = new Recorder();
        // A null coordinate type is accepted, and no provider is enabled.
        new LocationClient(context, true, false, false, null, cb).startLocation();
        shadowOf(Looper.getMainLooper()).idleFor(26, TimeUnit.SECONDS);
        assertEquals(context.getString(R.string.fin_mop_plugins_open_location_service_tip), cb.failure);
        // Exactly one failure is reported across the 26 s, not one per provider or per retry.
        assertEquals(1, cb.failures);
    }
}
