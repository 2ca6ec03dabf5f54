/*
 * Exposes the compass to applet script: startCompass, stopCompass and enableCompass come through
 * invoke and drive one lazily created CompassSensor. Each heading the sensor computes is sent to
 * the host's service bridge as an onCompassChange event that carries a direction in degrees and an
 * accuracy label. A start requires both an accelerometer and a magnetometer, registers them and
 * then installs the listener. Headings flow only after enableCompass turns the sensor on, and the
 * lifecycle hooks act on the sensor only when it already exists.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * 指南针
 */
class CompassApi(private val host:Host) : BaseApi(host.activity) {
    /**
     * Held as a Lazy so the lifecycle hooks can check isInitialized() and skip creating a sensor
     * just to pause or stop it.
     */
    private val handlerLazy: Lazy<CompassSensor> = lazy {
        CompassSensor(host.activity)
    }

    private val handler: CompassSensor by handlerLazy


    companion object {
        const val START_COMPASS = "startCompass"
        const val STOP_COMPASS = "stopCompass"
        const val ON_COMPASS_CHANGE = "onCompassChange"
        const val ENABLE_COMPASS = "enableCompass"
    }

    override fun apis(): Array<String> {
        return arrayOf(START_COMPASS, STOP_COMPASS, ENABLE_COMPASS)
    }

    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        FLog.d("InnerApi", "event: $event")
        when(event) {
            START_COMPASS -> start(callback)
            STOP_COMPASS -> {
                handler.stop()
                callback.onSuccess(null)
            }
            ENABLE_COMPASS -> {
                handler.setEnabled(params.optBoolean("enable"))
                callback.onSuccess(null)
            }
        }
    }

    private fun start(callback: ICallback) {
        if (handler.isAvailable()) {
            // Registration happens before the listener is set, so events that arrive in between
            // have no listener to reach.
            handler.start()
            startListening()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun startListening() {
        handler.setListener(object: CompassSensor.CompassListener {
            override fun onCompassChanged(azimuth: Double, accuracy: String) {
                JSONObject().let {
                    it.put("direction", azimuth)
                    it.put("accuracy", accuracy)
                    host.sendToServiceJSBridge(ON_COMPASS_CHANGE, it.toString(), 0)
                }
            }
        })
    }

    // The sensor is only touched once it has been created
    override fun onDestroy() {
        super.onDestroy()
        if (handlerLazy.isInitialized()) {
            handler.stop()
        }
    }

    override fun onPause() {
        super.onPause()
        if (handlerLazy.isInitialized()) {
            handler.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (handlerLazy.isInitialized()) {
            handler.resume()
        }
    }



}
