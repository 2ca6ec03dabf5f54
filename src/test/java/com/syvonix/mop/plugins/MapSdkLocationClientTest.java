/*
 * Runs the SDK location clients against Robolectric's shadow LocationManager. The test stores the
 * privacy consent first, builds a client with a target coordinate type and a recorder callback,
 * starts it, then pushes a network fix and idles the main looper so the result or failure lands in
 * the recorder. The checks compare the reported point with the GCJ-02 and BD-09 shifts of one
 * device point, and the consent failure of each client.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.syvonix.lib.applet.sdk.location.CoordType;
import com.syvonix.mop.plugins.maps.location.client.BaiduLocationClient;
import com.syvonix.mop.plugins.maps.location.client.TencentLocationClient;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map-SDK location clients: each turns its SDK's fix into the applet's location in the asked
 * coordinates, and stays behind the SDK's privacy consent kept by MapPrivacyPrefs.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSdkLocationClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void networkProviderOn() {
        // Enabled before every test so fixes simulated on the network provider reach the clients.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private void deliverFix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(15f);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(l);
        // Idling the main looper runs the clients' callbacks before the assertions read the
        // recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tencentFixIsConvertedFromTheDevicesWgs84ToGcj02() {
        MapPrivacyPrefs.setTencentLocationAgreePrivacy(context, true);
        // The recorder keeps the last result, a count of failures and the last failure message.
        SystemLocationClientTest.Recorder cb = new SystemLocationClientTest.Recorder();
        new TencentLocationClient(context, true, false, false, CoordType.GCJ02, cb).startLocation();
        // WGS-84 39.9087, 116.3975 becomes GCJ-02 near 39.9101, 116.4037, about 0.0014 north and
        // 0.0062 east, the inverse of the conversion checked in GeoAndSigningTest.
        deliverFix(39.9087, 116.3975, 0f);
        assertEquals("gcj02", cb.result.getCoordType());
        assertEquals(39.9101, cb.result.getLatitude(), 0.0005);
        assertEquals(116.4037, cb.result.getLongitude(), 0.0005);
    }

    @Test
    public void tencentWithoutPrivacyConsentFails() {
        MapPrivacyPrefs.setTencentLocationAgreePrivacy(context, false);
        SystemLocationClientTest.Recorder cb = new SystemLocationClientTest.Recorder();
        new TencentLocationClient(context, true, false, false, CoordType.GCJ02, cb).startLocation();
        // The fix still arrives, but the client must report exactly one failure and no result.
        deliverFix(39.9087, 116.3975, 0f);
        assertNull(cb.result);
        assertEquals(1, cb.failures);
    }

    @Test
    public void baiduFixKeepsBd09AndGivesSpeedInMetresPerSecond() {
        // The host app agrees to Baidu's terms through MapSDKInitializer, as ObviNexPlugin does.
        MapSDKInitializer.setBaiduLocationAgreePrivacy(context, true);
        SystemLocationClientTest.Recorder cb = new SystemLocationClientTest.Recorder();
        new BaiduLocationClient(context, true, false, false, CoordType.BD09LL, cb).startLocation();
        deliverFix(39.9087, 116.3975, 10f);
        assertEquals("bd09ll", cb.result.getCoordType());
        // The 10 m/s set on the Location must come back unchanged as the result's speed.
        assertEquals(10.0, cb.result.getSpeed(), 0.01);
        // BD-09 lies east and north of GCJ-02.
        assertTrue(cb.result.getLongitude() > 116.41);

        // Asked for WGS-84, which the SDK is not told: the SDK's GCJ-02 is converted back to the device's point.
        cb = new SystemLocationClientTest.Recorder();
        new BaiduLocationClient(context, true, false, false, CoordType.WGS84, cb).startLocation();
        // WGS-84 to GCJ-02 and back must return the device point within 1e-5 degrees.
        deliverFix(39.9087, 116.3975, 0f);
        assertEquals("wgs84", cb.result.getCoordType());
        assertEquals(39.9087, cb.result.getLatitude(), 1e-5);
        assertEquals(116.3975, cb.result.getLongitude(), 1e-5);
    }

    @Test
    public void baiduWithoutPrivacyConsentFailsAtOnce() {
        MapPrivacyPrefs.setBaiduLocationAgreePrivacy(context, false);
        SystemLocationClientTest.Recorder cb = new SystemLocationClientTest.Recorder();
        // Without consent the constructor alone reports the failure; startLocation is never
        // called.
        new BaiduLocationClient(context, true, false, false, CoordType.BD09LL, cb);
        assertEquals(1, cb.failures);
        assertTrue(cb.failure.contains("privacy"));
    }
}
