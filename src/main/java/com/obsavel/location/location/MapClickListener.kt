/*
 * Handles taps on a Baidu map: a plain map click does nothing, and a tapped point of interest only
 * has its name logged.
 */
package com.obsavel.location.location

import android.util.Log
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.model.LatLng

class MapClickListener : BaiduMap.OnMapClickListener {
    override fun onMapClick(latLng: LatLng?) {

    }

    override fun onMapPoiClick(poi: MapPoi?) {
        Log.d("Map", "Clicked POI: ${poi?.name}")
    }
}
