/*
 * Takes a single ambient light reading and reports to a weakly held listener whether it is at or
 * below the threshold.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.lang.ref.WeakReference

class LightSensorMonitor(
        context: Context,
        val threshold: Int
) {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
    /**
     * Held weakly so the monitor does not keep the listener alive; a collected listener just
     * misses the reading.
     */
    private var listenerRef: WeakReference<LightListener>? = null
    private val mLightSensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            // Reports a single reading, then stops listening
            event?.let {
                val value = it.values[0]
                val ref = listenerRef
                if (ref != null) {
                    // With threshold 10, a reading of 10.0 gives isDark true and 10.5 gives false.
                    // The reference is then cleared, so one startListening yields at most one
                    // callback.
                    ref.get()?.onLightChanged(value <= threshold, value)
                    ref.clear()
                }
                sensorManager.unregisterListener(this)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

        }

    }

    fun startListening(listener: LightListener) {
        listenerRef = WeakReference(listener)
        // The last argument is the sampling period in microseconds.
        sensorManager.registerListener(mLightSensorListener, lightSensor,
                10000)
    }

    interface LightListener {
        fun onLightChanged(isDark: Boolean, value: Float)
    }
}
