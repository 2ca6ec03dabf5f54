/*
 * Checks LightSensorMonitor against a shadow light sensor whose events are pushed through
 * ShadowSensorManager to the registered listener. With a threshold of 50, a reading of 50 counts
 * as dark, and later events no longer reach the listener. A fresh monitor then reports 51 as not
 * dark.
 */
package com.syvonix.lib.applet.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/** One light reading is reported as dark at or below the threshold, then the probe stops. */
@RunWith(RobolectricTestRunner.class)
public class LightSensorMonitorTest {

    @Test
    public void oneReadingAtTheThresholdIsDark() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadow.addSensor(light);
        List<String> seen = new ArrayList<>();
        // Each callback is stored as "isDark:value" so that both the order and the content of
        // callbacks can be compared as plain strings.
        LightSensorMonitor.LightListener listener = (isDark, value) -> seen.add(isDark + ":" + value);

        new LightSensorMonitor(RuntimeEnvironment.getApplication(), 50).startListening(listener);
        shadow.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {50f}).build());
        assertEquals(List.of("true:50.0"), seen);
        // A second, much brighter event adds nothing, because the monitor stopped after its first
        // reading.
        shadow.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {900f}).build());
        assertEquals(1, seen.size());

        // A new monitor is started for the next reading because the first one has stopped, so its
        // result lands at index 1 of seen.
        new LightSensorMonitor(RuntimeEnvironment.getApplication(), 50).startListening(listener);
        shadow.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {51f}).build());
        assertFalse(seen.get(1).startsWith("true"));
    }
}
