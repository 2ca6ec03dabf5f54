/*
 * Streams device orientation to applet script from the rotation vector sensor.
 * startDeviceMotionListening fetches the SensorManager and the sensor on first use, picks a delay
 * from the interval parameter and registers this object, and stopDeviceMotionListening unregisters
 * it. Each reading is turned into alpha, beta and gamma angles in degrees and sent as
 * onDeviceMotionChange, but only once enableDeviceMotion has set enabled, which is tracked apart
 * from listening. The lifecycle hooks drop the registration on pause and restore it on resume
 * while listening is set.
 */
package com.syvonix.lib.applet.api.device

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class DeviceMotionApi(host: Host) : BaseApi(host.activity), SensorEventListener {

    private val host = host
    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null
    private var listening = false
    private var enabled = false
    /**
     * 3 is the value of SensorManager.SENSOR_DELAY_NORMAL, the delay used until a start picks
     * another.
     */
    private var sensorDelay = 3

    /**
     * Reused for every event instead of being allocated for each reading.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    companion object {
        private const val ENABLE_DEVICE_MOTION = "enableDeviceMotion"
        private const val START_DEVICE_MOTION_LISTENING = "startDeviceMotionListening"
        private const val STOP_DEVICE_MOTION_LISTENING = "stopDeviceMotionListening"

        private const val ON_DEVICE_MOTION_CHANGE = "onDeviceMotionChange"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            ENABLE_DEVICE_MOTION,
            START_DEVICE_MOTION_LISTENING,
            STOP_DEVICE_MOTION_LISTENING
        )
    }

    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        when (event) {
            ENABLE_DEVICE_MOTION -> handleEnable(event, params, callback)
            START_DEVICE_MOTION_LISTENING -> startListening(event, params, callback)
            STOP_DEVICE_MOTION_LISTENING -> stopListening(event, params, callback)
        }
    }

    override fun onResume() {
        super.onResume()
        if (listening) {
            // Uses the delay from the last start, so the chosen interval survives a pause.
            sensorManager?.registerListener(this, sensor, sensorDelay)
        }
    }

    override fun onPause() {
        // Unregisters even when not listening, and leaves listening set so that onResume can
        // register again.
        sensorManager?.unregisterListener(this)
        super.onPause()
    }

    private fun handleEnable(event: String, params: JSONObject, callback: ICallback) {
        enabled = params.optBoolean("enable")
        callback.onSuccess(apiOk(event))
    }

    private fun startListening(event: String, params: JSONObject, callback: ICallback) {
        if (listening) {
            // A second start is refused rather than changing the interval, so callers must stop
            // first.
            callback.onFail(apiFail(event, "has enable, should stop pre operation"))
            return
        }
        if (sensorManager == null) {
            val mSensorManager: SensorManager? =
                context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            sensorManager = mSensorManager
        }
        if (sensor == null) {
            sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        }
        val interval = params.optString("interval")
        sensorDelay = when (interval) {
            "ui" -> SensorManager.SENSOR_DELAY_UI
            "game" -> SensorManager.SENSOR_DELAY_GAME
            else -> SensorManager.SENSOR_DELAY_NORMAL
        }
        // A null sensorManager, or a registerListener call that returns false, for instance
        // because no rotation vector sensor exists, fails the call and leaves listening false.
        if (sensorManager?.registerListener(this, sensor, sensorDelay) != true) {
            callback.onFail(apiFail(event, "rotation vector sensor unavailable"))
            return
        }
        listening = true
        callback.onSuccess(apiOk(event))
    }

    private fun stopListening(event: String, params: JSONObject, callback: ICallback) {
        if (!listening) {
            callback.onFail(apiFail(event, "fail to disable, not enable?"))
            return
        }
        sensorManager?.unregisterListener(this)
        listening = false
        callback.onSuccess(apiOk(event))
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!enabled) {
            return
        }
        val values = event.values
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // The azimuth becomes alpha and is moved into the range 0 to 360, so -90 degrees is sent
        // as 270.
        var alpha = Math.toDegrees(orientation[0].toDouble())
        var beta = Math.toDegrees(orientation[1].toDouble())
        var gamma = Math.toDegrees(orientation[2].toDouble())
        if (alpha < 0) {
            alpha += 360
        }
        if (beta >= 180.0) {
            beta -= 360.0
        } else if (beta < -180) {
            beta += 360.0
        }

        // Gamma is wrapped into the range -180 to 180 and then negated, so a roll of -30 degrees
        // is sent as 30.
        if (gamma >= 180.0) {
            gamma -= 360
        } else if (gamma < -180) {
            gamma += 360.0
        }
        gamma *= -1
        val obj = JSONObject()
        obj.put("alpha", alpha)
        obj.put("beta", beta)
        obj.put("gamma", gamma)
        host.sendToServiceJSBridge(ON_DEVICE_MOTION_CHANGE, obj.toString(), 0)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

}
