package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The native map component on Google's served map SDK, asked for by the page ("map": "google"),
 * on a launched applet as NativeMapTest (the page's map calls, the service's tasks).
 * The host has no Play services: the SDK's initializer finds none, so the map it would hand to
 * onMapReady never comes; what runs is the fragment with the page's camera and settings, and the
 * tasks' refusal while the map is not there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class NativeGoogleMapTest {
    private static final String MAP = "{\"mapId\":\"g1\",\"map\":\"google\",\"latitude\":48.8584,\"longitude\":2.2945,\"scale\":12,"
            + "\"rotate\":30,\"skew\":20,\"enableZoom\":false,\"style\":{\"width\":300,\"height\":400},"
            + "\"markers\":[{\"id\":1,\"latitude\":48.8584,\"longitude\":2.2945}]}";

    @Test
    public void aGoogleMapIsInsertedWithThePagesCameraAndWithoutPlayServicesIsNeverReady() throws Exception {
        try (BridgeHost host = new BridgeHost()) {
            assertEquals("insertNativeMap:ok", NativeMapTest.page(host, "insertNativeMap", MAP));
            GoogleMapFragment fragment = (GoogleMapFragment) NativeMapTest.map(host, "g1");
            assertTrue(fragment.isAdded());

            GoogleMapOptions options = fragment.requireArguments().getParcelable("MapOptions");
            CameraPosition camera = options.getCamera();
            assertEquals(48.8584, camera.target.latitude, 0.0);
            assertEquals(12f, camera.zoom, 0f);
            // The page turns anticlockwise, Google clockwise.
            assertEquals(330f, camera.bearing, 0f);
            assertEquals(20f, camera.tilt, 0f);
            assertFalse(options.getZoomGesturesEnabled());
            assertFalse(options.getRotateGesturesEnabled());

            assertFalse(fragment.isMapReady());
            assertEquals("invokeMapTask:fail map not ready", host.call("invokeMapTask",
                    "{\"mapId\":\"g1\",\"eventName\":\"getScale\",\"data\":{}}").getString("errMsg"));
            assertEquals("removeNativeMap:ok", NativeMapTest.page(host, "removeNativeMap", "{\"mapId\":\"g1\"}"));
        }
    }
}
