/*
 * Forwards each change of the user's location to a callback as latitude and longitude doubles; the
 * rest of the Location is dropped.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.location.Location
import com.tencent.tencentmap.mapsdk.maps.TencentMap

internal class MyLocationListenerAdapter(
    private val callback: (Double, Double) -> Unit
) : TencentMap.OnMyLocationChangeListener {

    override fun onMyLocationChange(location: Location) {
        callback.invoke(location.latitude, location.longitude)
    }

}
