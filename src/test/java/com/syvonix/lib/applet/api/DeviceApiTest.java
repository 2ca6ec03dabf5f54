/*
 * Exercises the device APIs through a BridgeHost whose activity's SensorManager is shadowed, so
 * the test adds sensors and pushes readings by hand. Sensor tests follow start, enable, event,
 * stop. Start succeeds only when the needed sensor has been added, and enable turns reporting on.
 * Service events arrive as an event name, a space, then JSON, and are read with awaitEvent or
 * serviceEvents. The accessibility, vibration and memory tests change shadow system state and
 * check the answer or the events.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.accessibility.AccessibilityManager;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Collections;

/** Sensors, vibration, accessibility and memory warnings, called by a launched applet's service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class DeviceApiTest {
    private BridgeHost host;
    /**
     * Shadow of the activity's SensorManager; only sensors added here are found by the start
     * calls.
     */
    private ShadowSensorManager sensors;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
        sensors = Shadows.shadowOf((SensorManager) host.getActivity().getSystemService(Context.SENSOR_SERVICE));
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Creates a sensor of the given type and registers it with the shadow manager. Before this, a
     * start call needing that type fails.
     */
    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /**
     * optString keeps an answer without errMsg from throwing.
     */
    private static String errMsg(JSONObject answer) {
        return answer.optString("errMsg");
    }

    @Test
    public void accelerometerSendsNegatedTenthsWhileEnabled() throws Exception {
        // No accelerometer has been added yet, so start fails.
        assertEquals("startAccelerometer:fail", errMsg(host.call("startAccelerometer", "{}")));
        Sensor sensor = sensor(Sensor.TYPE_ACCELEROMETER);
        assertEquals("startAccelerometer:ok", errMsg(host.call("startAccelerometer", "{\"interval\":\"game\"}")));
        host.call("enableAccelerometer", "{\"enable\":true}");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0f, 5f, 9.8f}).build());
        // Cutting 22 characters removes the event name and its trailing space, leaving the JSON.
        JSONObject change = new JSONObject(host.awaitEvent("onAccelerometerChange ").substring(22));
        // Values come back negated and divided by ten: 9.8 becomes -0.98, and 5 becomes -0.5.
        assertEquals(-0.98, change.getDouble("z"), 1e-4);
        assertEquals(-0.5, change.getDouble("y"), 1e-4);
        assertEquals("stopAccelerometer:ok", errMsg(host.call("stopAccelerometer", "{}")));
        // Stop must unregister the listener, leaving none.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void compassSendsDirectionFromGravityAndField() throws Exception {
        // The compass needs both an accelerometer and a magnetic field sensor, and neither exists
        // yet.
        assertEquals("startCompass:fail", errMsg(host.call("startCompass", "{}")));
        Sensor gravity = sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor field = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        assertEquals("startCompass:ok", errMsg(host.call("startCompass", "{}")));
        host.call("enableCompass", "{\"enable\":true}");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0f, 0f, 9.8f}).build());
        // Flat, magnetic north towards the device's bottom edge: the top faces south, 180 degrees.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(field, new float[]{0f, -30f, -40f}).build());
        // Only the event sent after the field reading has both inputs, so the last event is taken
        // rather than the first.
        String last = null;
        for (String e : host.serviceEvents()) last = e;
        assertTrue(last, last.startsWith("onCompassChange "));
        // 16 characters strip the event name and space. The direction must be within half a degree
        // of 180.
        assertEquals(180.0, new JSONObject(last.substring(16)).getDouble("direction"), 0.5);
        assertEquals("stopCompass:ok", errMsg(host.call("stopCompass", "{}")));
    }

    @Test
    public void deviceMotionSendsOrientationOnceStarted() throws Exception {
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        // Stopping before any start fails with this message, even though the sensor exists.
        assertEquals("stopDeviceMotionListening:fail fail to disable, not enable?",
                errMsg(host.call("stopDeviceMotionListening", "{}")));
        // Enable comes before start here, so reporting is already on when the listener registers.
        host.call("enableDeviceMotion", "{\"enable\":true}");
        assertEquals("startDeviceMotionListening:ok", errMsg(host.call("startDeviceMotionListening", "{\"interval\":\"ui\"}")));
        // A second start while running fails; stop is needed first.
        assertEquals("startDeviceMotionListening:fail has enable, should stop pre operation",
                errMsg(host.call("startDeviceMotionListening", "{}")));
        // A quarter turn about z: the top faces east, 90 degrees.
        float s = (float) Math.sin(-Math.PI / 4);
        float c = (float) Math.cos(-Math.PI / 4);
        // The last two values are the z part and the scalar of a quaternion for a -π/2 turn about
        // z. The test expects alpha to come out as 90.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0f, 0f, s, c}).build());
        // 21 characters strip the event name and its space.
        JSONObject change = new JSONObject(host.awaitEvent("onDeviceMotionChange ").substring(21));
        assertEquals(90.0, change.getDouble("alpha"), 0.5);
        assertEquals("stopDeviceMotionListening:ok", errMsg(host.call("stopDeviceMotionListening", "{}")));
    }

    @Test
    public void gyroscopeSendsRatesOnlyWhenReportingIsEnabled() throws Exception {
        Sensor gyro = sensor(Sensor.TYPE_GYROSCOPE);
        assertEquals("startGyroscope:ok", errMsg(host.call("startGyroscope", "{}")));
        // The sensor is started but not enabled, so this reading sends no event.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[]{1f, 2f, 3f}).build());
        assertTrue(host.serviceEvents().isEmpty());
        host.call("enableGyroscope", "{\"enable\":true}");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[]{1f, 2f, 3f}).build());
        // 18 characters strip the event name and its space. Rates pass through unchanged, so z
        // stays 3.
        JSONObject change = new JSONObject(host.awaitEvent("onGyroscopeChange ").substring(18));
        assertEquals(3.0, change.getDouble("z"), 1e-6);
        assertEquals("stopGyroscope:ok", errMsg(host.call("stopGyroscope", "{}")));
        // A second stop fails because the first one already unregistered the listener.
        assertEquals("stopGyroscope:fail fail to disable, not enable?", errMsg(host.call("stopGyroscope", "{}")));
    }

    @Test
    public void accessibilityIsOpenOnlyWithSpokenFeedback() throws Exception {
        ShadowAccessibilityManager manager = Shadows.shadowOf(
                (AccessibilityManager) host.getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE));
        manager.setEnabled(true);
        manager.setEnabledAccessibilityServiceList(Collections.singletonList(new AccessibilityServiceInfo()));
        // Accessibility is on and a service is listed, but touch exploration is off, so open is
        // false. Only turning touch exploration on makes it true.
        assertFalse(host.call("checkIsOpenAccessibility", "{}").getBoolean("open"));
        manager.setTouchExplorationEnabled(true);
        assertTrue(host.call("checkIsOpenAccessibility", "{}").getBoolean("open"));
    }

    @Test
    public void vibrationNeedsThePermission() throws Exception {
        // With VIBRATE denied, the call fails and names the permission in its message.
        Shadows.shadowOf(host.getActivity().getApplication()).denyPermissions(Manifest.permission.VIBRATE);
        assertEquals("vibrateShort:fail unauthorized, permissions: android.permission.VIBRATE",
                errMsg(host.call("vibrateShort", "{\"type\":\"heavy\"}")));
        Shadows.shadowOf(host.getActivity().getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        Vibrator vibrator = (Vibrator) host.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("vibrateLong:ok", errMsg(host.call("vibrateLong", "{}")));
        // vibrateLong lasts 400 ms, and vibrateShort with type heavy lasts 150 ms.
        assertEquals(400, Shadows.shadowOf(vibrator).getMilliseconds());
        assertEquals("vibrateShort:ok", errMsg(host.call("vibrateShort", "{\"type\":\"heavy\"}")));
        assertEquals(150, Shadows.shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void memoryWarningsReachTheServiceLayerWhileOn() throws Exception {
        host.call("onMemoryWarning", "{\"enable\":true}");
        host.getActivity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // TRIM_MEMORY_RUNNING_LOW arrives as level 10 in the callback JSON.
        assertEquals("onMemoryWarningCallback {\"level\":10}", host.awaitEvent("onMemoryWarningCallback"));
        host.call("onMemoryWarning", "{\"enable\":false}");
        host.getActivity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // With warnings turned off, the critical trim sends nothing to the service layer.
        assertTrue(host.serviceEvents().isEmpty());
    }
}
