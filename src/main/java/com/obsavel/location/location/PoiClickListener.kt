/*
 * Map click listener for the activity: plain map taps do nothing, and tapping a map POI only logs
 * its name.
 */
package com.obsavel.location.location

import android.util.Log

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.model.LatLng

class PoiClickListener : BaiduMap.OnMapClickListener {
    override fun onMapClick(latLng: LatLng) {
    }

    override fun onMapPoiClick(mapPoi: MapPoi?) {
        if(mapPoi !== null){
            Log.d("Map", "Clicked POI: " + mapPoi.name)
        }
    }
}
