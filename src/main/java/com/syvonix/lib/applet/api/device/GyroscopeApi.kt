/*
 * Bridges the device gyroscope to applet script: startGyroscope registers this object as a sensor
 * listener, and stopGyroscope removes it. enableGyroscope is a separate switch that decides
 * whether readings are forwarded. The enabled flag tracks the registration, while reportEnabled
 * gates output in onSensorChanged. Readings reach the bridge only after both a successful start
 * and an enableGyroscope call with enable true. On pause the listener is unregistered, and on
 * resume it is registered again with the last chosen delay; the enabled flag is left untouched
 * through both.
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

/**
 * Function: 陀螺仪
 */
internal class GyroscopeApi(private val host: Host) : BaseApi(host.activity), SensorEventListener {

    companion object {
        /**
         * Event name under which each reading is pushed to the service bridge.
         */
        private const val SensorEventRefreshKey = "onGyroscopeChange"
        private val apis = arrayOf(
            "startGyroscope",
            "stopGyroscope",
            "enableGyroscope"
        )
    }

    private var enabled = false
    private var reportEnabled = false
    /**
     * Kept so that onResume can re-register with the rate chosen by the last start.
     */
    private var sensorDelay: Int = SensorManager.SENSOR_DELAY_NORMAL

    override fun apis(): Array<String> {
        return apis
    }

    override fun invoke(apiName: String, params: JSONObject, callback: ICallback) {
        when (apiName) {
            "startGyroscope" -> startGyroscope(apiName, params, callback)
            "stopGyroscope" -> stopGyroscope(apiName, params, callback)
            "enableGyroscope" -> enableGyroscope(apiName, params, callback)
        }
    }

    // 启动陀螺仪
    private fun startGyroscope(
        apiName: String,
        params: JSONObject,
        callback: ICallback
    ) {
        // A second start without a stop in between is refused rather than registering the listener
        // twice.
        if (enabled) {
            callback.onFail(apiFail(apiName, "has enable, should stop pre operation"))
            return
        }
        // The manager and sensor are looked up once and cached in the fields below, for later
        // starts and for onResume.
        sensorManager = sensorManager ?: context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        gyroscopeSensor = gyroscopeSensor ?: sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

        val interval = params.optString("interval")
        // Any interval other than "game" or "ui", including a missing one, falls back to the
        // normal rate.
        sensorDelay = when (interval) {
            "game" -> SensorManager.SENSOR_DELAY_GAME
            "ui" -> SensorManager.SENSOR_DELAY_UI
            else -> SensorManager.SENSOR_DELAY_NORMAL
        }

        // With no sensor manager the elvis yields false, so the call fails and enabled stays
        // false.
        val registered = sensorManager?.registerListener(this, gyroscopeSensor, sensorDelay) ?: false
        if (!registered) {
            callback.onFail(apiFail(apiName, "gyroscope not available"))
            return
        }
        enabled = true
        callback.onSuccess(apiOk(apiName))
    }

    // 停止陀螺仪
    private fun stopGyroscope(
        apiName: String,
        params: JSONObject,
        callback: ICallback
    ) {
        if (!enabled) {
            callback.onFail(apiFail(apiName, "fail to disable, not enable?"))
            return
        }

        sensorManager?.unregisterListener(this)
        enabled = false
        callback.onSuccess(apiOk(apiName))
    }

    private fun enableGyroscope(
        apiName: String,
        params: JSONObject,
        callback: ICallback
    ) {
        // A missing "enable" key reads as false and turns reporting off; this neither registers
        // nor unregisters the listener.
        reportEnabled = params.optBoolean("enable")
        callback.onSuccess(apiOk(apiName))
    }

    private var sensorManager: SensorManager? = null
    private var gyroscopeSensor: Sensor? = null

    override fun onSensorChanged(event: SensorEvent) {
        if (!reportEnabled) return
        val obj = JSONObject()
        // Indexes 0 to 2 are the rotation rates around the x, y and z axes, following the
        // platform's gyroscope event layout.
        obj.put("x", event.values[0])
        obj.put("y", event.values[1])
        obj.put("z", event.values[2])
        host.sendToServiceJSBridge(SensorEventRefreshKey, obj.toString(), 0)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onPause() {
        // enabled is left as it is, so that onResume knows to restore the registration.
        sensorManager?.unregisterListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (enabled) {
            sensorManager?.registerListener(this, gyroscopeSensor, sensorDelay)
        }
    }

}
