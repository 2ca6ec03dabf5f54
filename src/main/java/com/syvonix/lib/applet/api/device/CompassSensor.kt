/*
 * Turns accelerometer and magnetometer readings into a compass heading. start registers this
 * object for both sensors, and each event stores the latest reading of its own sensor. The pair of
 * readings is then turned into a rotation matrix and an azimuth in degrees for the listener.
 * Accuracy reports from either sensor overwrite one shared label that goes along with each
 * heading. enabled gates all event handling, and pause, resume and stop manage the registration
 * across the lifecycle, with stop also dropping the listener.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class CompassSensor(private val activity: Activity) : SensorEventListener {

    private var sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    private var listener: CompassListener? = null

    private var enabled = false

    private var paused = false

    private var accelerometerValues = FloatArray(3)

    private var magnetometerValues = FloatArray(3)

    /**
     * Stays empty until the first onAccuracyChanged call, so early headings carry an empty label.
     */
    private var accuracy = ""

    fun isAvailable(): Boolean = sensorManager?.let {
        it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && it.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
    } ?: false

    fun pause() {
        sensorManager?.unregisterListener(this)
        // Only a started sensor (one with a listener) is registered again at resume.
        paused = listener != null
    }

    fun resume() {
        if (paused) start()
    }

    fun start() {
        sensorManager?.run {
            // Clearing first lets start run again, for example from resume, without registering
            // twice.
            unregisterListener(this@CompassSensor)
            registerListener(this@CompassSensor, getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
            registerListener(this@CompassSensor, getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)
        }
        paused = false
    }

    fun stop() {
        pause()
        // Reset after pause() so that resume does not restart a stopped compass.
        paused = false
        listener = null
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        this.accuracy = when (accuracy) {
            SensorManager.SENSOR_STATUS_NO_CONTACT -> "no-contact"
            SensorManager.SENSOR_STATUS_UNRELIABLE -> "unreliable"
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "low"
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "medium"
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "high"
            else -> "unknow"
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (enabled) {
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> accelerometerValues = event.values.clone()
                Sensor.TYPE_MAGNETIC_FIELD -> magnetometerValues = event.values.clone()
            }
            val R = FloatArray(9)
            val values = FloatArray(3)
            // getRotationMatrix returns false when the two readings give no usable matrix, for
            // instance in free fall, and no heading is sent then.
            if (!SensorManager.getRotationMatrix(R, null, accelerometerValues, magnetometerValues)) return
            SensorManager.getOrientation(R, values)
            val direction = Math.toDegrees(normalizeAzimuth(values[0].toDouble()))
            listener?.onCompassChanged(direction, accuracy)
        }
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * 将Azimuth规整到[0, 2Π]
     * */
    private fun normalizeAzimuth(azimuth: Double): Double {
        // getOrientation gives the azimuth in radians from -π to π, and negative values get 2π
        // added, so -π/2 becomes 3π/2, which is 270 degrees.
        var theta = azimuth
        if (theta < 0) {
            theta += 2 * Math.PI
        }
        return theta
    }

    fun setListener(listener: CompassListener) {
        this.listener = listener
    }

    interface CompassListener {
        fun onCompassChanged(azimuth: Double, accuracy: String)
    }

}
