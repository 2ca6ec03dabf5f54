/*
 * Adapts the map's camera callbacks to a MapFragment.MapListener, converting each camera target to
 * the plugin's LatLng and ignoring null positions. Every change reports onMoved and every finished
 * move reports onPicked. The onLoaded flag makes onLoaded fire on the first change after creation
 * and again on the first change after each finished move.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition

class CameraChangeListenerAdapter(
    private val listener: MapFragment.MapListener
) : TencentMap.OnCameraChangeListener {

    private var onLoaded: Boolean = false

    override fun onCameraChange(cameraPosition: CameraPosition?) {
        cameraPosition?.run {
            if (!onLoaded) {
                listener.onLoaded()
                onLoaded = true
            }
            val latLng = LatLng(target.latitude, target.longitude)
            listener.onMoved(latLng)
        }
    }

    override fun onCameraChangeFinished(cameraPosition: CameraPosition?) {
        cameraPosition?.run {
            onLoaded = false
            val latLng = LatLng(target.latitude, target.longitude)
            listener.onPicked(latLng)
        }
    }


}
