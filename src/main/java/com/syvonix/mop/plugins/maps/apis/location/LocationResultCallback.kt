/*
 * Turns LocationTracker outcomes into applet callback responses: a failure message becomes an
 * apiFail tagged with the API name, and a location fix becomes a JSON object of coordinates,
 * speed, altitude and accuracy values.
 */
package com.syvonix.mop.plugins.maps.apis.location

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import org.json.JSONObject

class LocationResultCallback(
    private val callback: ICallback,
    private val apiName: String,
) : LocationCallback {
    /**
     * Nothing is reported when tracking starts, so the callback gets only a failure or a result.
     */
    override fun onStartLocation() {
    }

    override fun onFailure(errMsg: String?) {
        FLog.d("LocationPlugin", "getLocation failure: $errMsg")
        // A null or empty message gives a bare onFail. Otherwise the failure carries
        // apiFail(apiName, errMsg), for example with apiName "getLocation".
        when(errMsg) {
            null, "" ->
                callback.onFail()
            else ->
                callback.onFail(apiFail(apiName, errMsg))
        }
    }

    override fun onLocationResult(location: Location) {
        // Each NaN field is replaced with 0.0 because JSONObject.put throws for NaN doubles, which
        // would otherwise abort building the response.
        val latitude = if (location.latitude.isNaN()) 0.0 else location.latitude
        val longitude = if (location.longitude.isNaN()) 0.0 else location.longitude
        val speed = if (location.speed.isNaN()) 0.0 else location.speed
        val accuracy = if (location.accuracy.isNaN()) 0.0 else location.accuracy
        val altitude = if (location.altitude.isNaN()) 0.0 else location.altitude
        val verticalAccuracy = if (location.verticalAccuracy.isNaN()) 0.0 else location.verticalAccuracy
        val horizontalAccuracy = if (location.horizontalAccuracy.isNaN()) 0.0 else location.horizontalAccuracy
        val obj = JSONObject()
        // The coordinate type is copied from the location as is, not from the type the caller
        // requested.
        obj.put("type", location.coordType)
        obj.put("latitude", latitude)
        obj.put("longitude", longitude)
        obj.put("speed", speed)
        obj.put("accuracy", accuracy)
        obj.put("altitude", altitude)
        obj.put("verticalAccuracy", verticalAccuracy)
        obj.put("horizontalAccuracy", horizontalAccuracy)
        callback.onSuccess(obj)
    }
}
