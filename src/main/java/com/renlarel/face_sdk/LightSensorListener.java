/*
 * Listens for sensor events and compares each light reading against a fixed threshold of 40.
 * Static fields hold one shared instance, its context and a lock object, while sensorManager,
 * sensors and registered hold registration state. Accuracy changes are ignored.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class LightSensorListener implements SensorEventListener {
    public static Context context = null;
    public static LightSensorListener instance = null;
    public static final Object lock = new Object();
    public SensorManager sensorManager = null;
    public boolean registered = false;
    public List<Sensor> sensors = null;
    public final Float threshold = Float.valueOf(40.0f);

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override // android.hardware.SensorEventListener
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // For light sensors, values[0] is the ambient light level in lux, as defined by the
            // Android sensor API.
            if (event.values[0] < this.threshold.floatValue()) {
            }
        }
    }
}
