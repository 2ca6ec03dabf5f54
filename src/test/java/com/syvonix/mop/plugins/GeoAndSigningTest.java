/*
 * Pure-JVM checks whose expected values come from outside the code under test: fixed reference
 * coordinates with tolerances, a hand-worked interpolation midpoint, and an SM3 hash the test
 * builds itself from the message it expects the signer to hash.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.sdk.location.CoordType;
import com.syvonix.lib.applet.sdk.location.Coordinate;
import com.syvonix.mop.plugins.maps.map.model.LatLng;
import com.syvonix.mop.plugins.maps.map.provider.DistanceCalculator;
import com.syvonix.mop.plugins.maps.map.provider.LatLngEvaluator;
import com.syvonix.mop.plugins.maps.security.SmDigestSigner;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Coordinate conversion, distance and marker interpolation, and the SM3 signature of map events. */
public class GeoAndSigningTest {

    @Test
    public void conversionsMeetAtGcj02AndLeaveForeignPointsAlone() {
        Coordinate gcj = new Coordinate(39.9101, 116.4037);
        // GCJ-02 to BD-09 moves this point about 0.0064 degrees north and 0.0065 east: 39.9165 −
        // 39.9101 and 116.4102 − 116.4037.
        Coordinate bd = gcj.convertCoordinate(CoordType.GCJ02, CoordType.BD09LL);
        assertEquals(39.9165, bd.getLatitude(), 0.0005);
        assertEquals(116.4102, bd.getLongitude(), 0.0005);
        Coordinate back = bd.convertCoordinate(CoordType.BD09LL, CoordType.GCJ02);
        // The round trip must land within 0.00002 degrees, far tighter than the 0.0005 allowed for
        // each leg, so the inverse must nearly undo the forward shift.
        assertEquals(gcj.getLatitude(), back.getLatitude(), 0.00002);
        assertEquals(gcj.getLongitude(), back.getLongitude(), 0.00002);
        Coordinate wgs = gcj.convertCoordinate(CoordType.GCJ02, CoordType.WGS84);
        assertEquals(39.9087, wgs.getLatitude(), 0.0001);
        // Outside China no offset is applied.
        Coordinate paris = new Coordinate(48.8584, 2.2945);
        // assertEquals relies on Coordinate.equals, so the returned point must compare equal to
        // the input.
        assertEquals(paris, paris.convertCoordinate(CoordType.WGS84, CoordType.GCJ02));
    }

    @Test
    public void distanceIsAlongTheGreatCircleAndMarkersMoveLinearly() {
        LatLng beijing = new LatLng(39.9042, 116.4074);
        LatLng shanghai = new LatLng(31.2304, 121.4737);
        assertEquals(1_067_000, DistanceCalculator.distanceMeters(beijing, shanghai), 2_000);
        assertEquals(0.0, DistanceCalculator.distanceMeters(beijing, beijing), 0.0);
        // At fraction 0.5 each coordinate is averaged: (39.9042 + 31.2304) / 2 = 35.5673 and
        // (116.4074 + 121.4737) / 2 = 118.94055, so degrees are interpolated linearly, not along
        // the great circle.
        LatLng half = new LatLngEvaluator().evaluate(0.5f, beijing, shanghai);
        assertEquals(35.5673, half.getLatitude(), 1e-4);
        assertEquals(118.94055, half.getLongitude(), 1e-4);
    }

    @Test
    public void mapEventsAreSignedOverTheirNameKeysAndCodes() {
        String signed = SmDigestSigner.INSTANCE.signParams("custom_event_onMapTask", "{\"mapId\":\"m\",\"eventName\":\"tap\"}", new int[]{70000});
        // Codes are taken as 16-bit values: 70000 reads 4464.
        byte[] message = "custom_event_onMapTask,mapId,eventName,4464".getBytes(StandardCharsets.UTF_8);
        // Hashes the expected message with BouncyCastle's SM3: 70000 − 65536 = 4464, the keys keep
        // the JSON's order and the parts are joined by commas.
        SM3Digest sm3 = new SM3Digest();
        sm3.update(message, 0, message.length);
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.doFinal(out, 0);
        assertEquals(Hex.toHexString(out), signed.toLowerCase());
        // The single-code overload must give the same signature as the array form with one
        // element.
        assertEquals(signed, SmDigestSigner.INSTANCE.signParam("custom_event_onMapTask", "{\"mapId\":\"m\",\"eventName\":\"tap\"}", 70000));
    }
}
