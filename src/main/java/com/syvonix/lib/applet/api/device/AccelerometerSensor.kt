/*
 * Wraps the Android accelerometer for AccelerometerApi. setInterval picks a delay and registers
 * this object with SensorManager, setListener names the receiver and setEnabled gates delivery, so
 * readings reach the listener only while the object is registered, enabled and has a listener.
 * pause and resume drop and restore the registration across the activity lifecycle. stop also
 * clears the listener, so a later resume does nothing.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class AccelerometerSensor(private val activity: Activity) : SensorEventListener {

    fun interface AccelerometerListener {
        fun onAccelerometerChanged(x: Float, y: Float, z: Float)
    }

    companion object {
        /**
         * These are the same numbers as SensorManager's SENSOR_DELAY_NORMAL, UI and GAME, so they
         * are passed straight to registerListener.
         */
        private const val SENSOR_DELAY_NORMAL = 3
        private const val SENSOR_DELAY_UI = 2
        private const val SENSOR_DELAY_GAME = 1
    }

    private var sensorManager: SensorManager? =
        activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var sensorDelay = SENSOR_DELAY_NORMAL
    private var listener: AccelerometerListener? = null
    private var enabled = false
    private var paused = false
    fun isAvailable(): Boolean {
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }


    fun resume() {
        if (paused) {
            reregister()
        }
    }

    fun stop() {
        pause()
        // Cleared after pause() because pause marks a sensor that has a listener as paused, and a
        // stopped sensor must stay off at resume.
        paused = false
        listener = null
    }


    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        if (enabled) {
            val values = event.values
            // Missing entries read as 0, and each axis is then divided by 10, so 9.8 becomes 0.98.
            val x = values?.getOrNull(0) ?: 0f
            val y = values?.getOrNull(1) ?: 0f
            val z = values?.getOrNull(2) ?: 0f
            listener?.onAccelerometerChanged(x / 10, y / 10, z / 10)
        }
    }


    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setInterval(interval: String) {
        setDelayFromInterval(interval)
        reregister();
    }

    fun setListener(listener: AccelerometerListener) {
        this.listener = listener
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // Only a started sensor (one with a listener) is registered again at resume.
        paused = listener != null
    }

    private fun setDelayFromInterval(interval: String) {
        sensorDelay = when (interval) {
            "ui" -> SENSOR_DELAY_UI
            "game" -> SENSOR_DELAY_GAME
            else -> SENSOR_DELAY_NORMAL
        }
    }

    private fun reregister() {
        // Removing the old registration first means that calling this again, for example with a
        // new interval, never leaves the object registered twice.
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            sensorDelay
        )
        paused = false
    }

}
