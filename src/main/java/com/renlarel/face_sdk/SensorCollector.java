/*
 * Samples gyroscope and accelerometer events into two 10-slot queues and turns the readings into
 * text records. Each listener keeps an event only when collecting is set and at least
 * sampleIntervalNs has passed since its last kept event. While running is true, collectRunnable
 * takes one reading from each enabled queue, blocking until it arrives. It then appends a
 * '#'-separated record of eventType, both vectors, stepCounts and milliseconds since the first
 * record. getInstance keeps one shared instance with its own HandlerThread.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class SensorCollector {
    public static SensorCollector instance;
    /**
     * With eventType 0, collectRunnable still drains the queues but writes no record.
     */
    public int eventType;
    public boolean gyroEnabled;
    public boolean accelEnabled;
    public int maxSamples;
    public long sampleIntervalNs;
    public boolean running;
    public List<String> records = new ArrayList<>();
    public long startTimestamp = 0L;
    public boolean collecting = false;
    public int[] stepCounts = new int[4];
    public long lastGyroTimestamp = 0L;

    public final SensorEventListener gyroListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // offer returns false on a full deque, so a reading is dropped rather than blocking
            // the sensor callback.
            if (event.timestamp - lastGyroTimestamp >= sampleIntervalNs) {
                lastGyroTimestamp = event.timestamp;
                try {
                    if (collecting) {
                        gyroQueue.offer(event.values);
                    }
                } catch (Exception e) {
                    // silently continue
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    public long lastAccelTimestamp = 0L;

    public final SensorEventListener accelListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Uses its own last timestamp, so the accelerometer is thinned independently of the
            // gyroscope.
            if (event.timestamp - lastAccelTimestamp >= sampleIntervalNs) {
                lastAccelTimestamp = event.timestamp;
                try {
                    if (collecting) {
                        accelQueue.offer(event.values);
                    }
                } catch (Exception e) {
                    // silently continue
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    public final Runnable collectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;

            try {
                while (running) {
                    float[] gyroValues = null;
                    float[] accelValues = null;
                    if (accelEnabled) {
                        // take blocks until a reading arrives, accelerometer first and then
                        // gyroscope, so each record pairs the next reading of each enabled sensor.
                        // An interrupt ends the loop through the outer catch.
                        accelValues = accelQueue.take();
                    }
                    if (gyroEnabled) {
                        gyroValues = gyroQueue.take();
                    }

                    if (eventType == 0) continue;

                    if (gyroValues != null || accelValues != null) {
                        long currentTime = System.currentTimeMillis();
                        // A startTimestamp of 0 means no record has been written yet, so the first
                        // record always has elapsed time 0.
                        if (startTimestamp == 0) startTimestamp = currentTime;
                        long elapsedTime = currentTime - startTimestamp;

                        String record = formatRecord(SensorCollector.this, eventType, gyroValues, accelValues, stepCounts, elapsedTime);
                        records.add(record);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    public SensorManager sensorManager;
    public Sensor gyroSensor;
    public Sensor accelSensor;
    public HandlerThread sensorThread;
    public Handler sensorHandler;
    public LinkedBlockingDeque<float[]> accelQueue;
    public LinkedBlockingDeque<float[]> gyroQueue;

    public SensorCollector(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        this.sensorThread = new HandlerThread("SensorCollectThread");
        this.sensorThread.start();
        this.sensorHandler = new Handler(sensorThread.getLooper());

        this.accelQueue = new LinkedBlockingDeque<>(10);
        this.gyroQueue = new LinkedBlockingDeque<>(10);
    }

    public static String formatRecord(SensorCollector collector, int eventType, float[] gyroValues,
                                      float[] accelValues, int[] stepCounts, long timestamp) {
        String gyroStr;
        String accelStr;

        // A disabled sensor is written as 0,0,0 so every record has the same field count. For
        // example, type 1 with the gyroscope off, accel (0.1, 9.8, 0.2), steps 0,1,0,0 at 40 ms
        // gives 1#0,0,0#0.100,9.800,0.200#0,1,0,0#40.
        if (collector.gyroEnabled) {
            gyroStr = String.format(Locale.US, "%.3f,%.3f,%.3f",
                    gyroValues[0], gyroValues[1], gyroValues[2]);
        } else {
            gyroStr = "0,0,0";
        }

        if (collector.accelEnabled) {
            accelStr = String.format(Locale.US, "%.3f,%.3f,%.3f",
                    accelValues[0], accelValues[1], accelValues[2]);
        } else {
            accelStr = "0,0,0";
        }

        // The step counts and the outer format use the default locale, while the sensor floats are
        // fixed to Locale.US.
        String stepsStr = String.format("%d,%d,%d,%d",
                stepCounts[0], stepCounts[1], stepCounts[2], stepCounts[3]);

        return String.format("%d#%s#%s#%s#%d", eventType, gyroStr, accelStr, stepsStr, timestamp);
    }

    public final void setSampleRate(int samplingRate) {
        // Converts a rate in Hz to a gap in nanoseconds: 50 Hz gives 20,000,000 ns. A rate of 0
        // gives an infinite double, which the cast turns into Long.MAX_VALUE.
        this.sampleIntervalNs = (long)(1E09 / samplingRate);
    }

    public static SensorCollector getInstance(Context context) {
        // The check is not synchronized. The context from the first call is kept, and contexts
        // passed later are ignored.
        if (instance == null) {
            instance = new SensorCollector(context);
        }
        return instance;
    }
}
