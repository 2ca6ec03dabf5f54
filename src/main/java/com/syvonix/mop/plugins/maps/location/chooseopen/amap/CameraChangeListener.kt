/*
 * Adapts AMap camera callbacks to a MapFragment.MapListener. The first change of each movement
 * calls onLoaded, every change reports the moving target through onMoved, and the end of the move
 * reports the final target through onPicked. The flag carries state between the two callbacks.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng

class CameraChangeListener(private val listener: MapFragment.MapListener) : AMap.OnCameraChangeListener {

    // Set while the camera is moving, reset once the move has finished
    private var flag = false

    override fun onCameraChange(cameraPosition: CameraPosition?) {
        // A null position is dropped without touching the flag.
        cameraPosition ?: return
        if (!flag) {
            listener.onLoaded()
            flag = true
        }
        val target = cameraPosition.target
        listener.onMoved(LatLng(target.latitude, target.longitude))
    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
        cameraPosition ?: return
        flag = false
        val target = cameraPosition.target
        listener.onPicked(LatLng(target.latitude, target.longitude))
    }
}
