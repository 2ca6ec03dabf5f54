/*
 * Forwards each my-location fix to a latitude and longitude callback, except a fix where either
 * coordinate is exactly 0.0, which counts as missing.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.location.Location
import com.amap.api.maps.AMap

internal class MyLocationListener(private val listener: (lat: Double, lng: Double) -> Unit) : AMap.OnMyLocationChangeListener {
    override fun onMyLocationChange(location: Location) {
        if (location.latitude == 0.0 || location.longitude == 0.0) {
            return
        }
        listener(location.latitude, location.longitude)
    }
}
