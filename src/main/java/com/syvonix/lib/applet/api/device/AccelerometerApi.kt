/*
 * Exposes the accelerometer to applet script: startAccelerometer, stopAccelerometer and
 * enableAccelerometer arrive through invoke and are passed to one lazily built
 * AccelerometerSensor, and readings come back as onAccelerometerChange events on the host's
 * service bridge. A start sets the interval, which registers the sensor, and then installs the
 * listener. Readings are forwarded only after enableAccelerometer has switched the sensor on. The
 * pause, resume and destroy hooks act on the sensor only if it already exists.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AccelerometerApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        const val START_ACCELEROMETER = "startAccelerometer"
        const val STOP_ACCELEROMETER = "stopAccelerometer"
        const val ENABLE_ACCELEROMETER = "enableAccelerometer"
        const val ON_ACCELEROMETER_CHANGE = "onAccelerometerChange"
    }

    /**
     * Kept as a Lazy object as well as a delegate so the lifecycle hooks can ask isInitialized()
     * without creating the sensor just to pause or stop it.
     */
    private val handlerLazy: Lazy<AccelerometerSensor> = lazy {
        AccelerometerSensor(host.activity)
    }

    private val handler: AccelerometerSensor by handlerLazy


    override fun apis(): Array<String> {

        return arrayOf(START_ACCELEROMETER, STOP_ACCELEROMETER, ENABLE_ACCELEROMETER)
    }

    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        FLog.d("InnerApi", "event: $event")
        when (event) {
            START_ACCELEROMETER -> start(params, callback)
            STOP_ACCELEROMETER -> {
                handler.stop()
                callback.onSuccess(null)
            }
            ENABLE_ACCELEROMETER -> handler.setEnabled(params.optBoolean("enable"))
        }
    }

    private fun start(params: JSONObject, callback: ICallback) {
        if (handler.isAvailable()) {
            // Any interval other than ui or game, including an absent one, which optString reads
            // as an empty string, ends in the sensor's normal delay.
            handler.setInterval(params.optString("interval") ?: "normal")
            startListening()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun startListening() {
        handler.setListener(object :AccelerometerSensor.AccelerometerListener {
            override fun onAccelerometerChanged(x: Float, y: Float, z: Float) {
                JSONObject().let {
                    // Each axis is negated here after the sensor has already divided it by 10, so
                    // a raw x of 9.8 is sent as -0.98.
                    it.put("x", -x).put("y", -y).put("z", -z)
                    host.sendToServiceJSBridge(ON_ACCELEROMETER_CHANGE, it.toString(), 0, null)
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
