/*
 * Forwards each map click to a callback as separate latitude and longitude doubles, so callers
 * never see the SDK's LatLng type.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.LatLng

internal class MapClickListenerAdapter(
    private val callback: (Double, Double) -> Unit
) : TencentMap.OnMapClickListener {

    override fun onMapClick(latLng: LatLng) {
        callback.invoke(latLng.latitude, latLng.longitude)
    }

}
