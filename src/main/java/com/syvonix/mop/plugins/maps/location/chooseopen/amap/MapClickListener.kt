package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng

/** AMap's map tap, forwarded as its latitude and longitude. */
internal class MapClickListener(private val callback: (Double, Double) -> Unit) : AMap.OnMapClickListener {
    override fun onMapClick(latLng: LatLng) = callback(latLng.latitude, latLng.longitude)
}
