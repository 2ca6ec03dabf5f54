/*
 * Defines the contract each map-SDK fragment fulfils so LocationActivity and its controllers can
 * drive any map the same way. Two shared behaviours are default methods. attachToActivity hands
 * the fragment to the activity's controller. requestLocationPermission turns the my-location layer
 * on or off from the permission outcome.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.Manifest
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.model.LatLng

interface MapFragment<M> {

    val locationActivity: LocationActivity

    fun setOnMapReady(listener: MapListener)
    fun setOnMapTouch(callback: () -> Unit)
    fun selectMarker(latitude: Double, longitude: Double, icon: Int = R.drawable.fin_mop_plugins_map_marker)
    fun moveTo(latitude: Double, longitude: Double)
    fun moveCamera(latitude: Double?, longitude: Double?, scale: Float?)
    fun setOnCameraChange(l: (Double, Double) -> Unit)
    fun setOnCameraIdle(l: (Double, Double) -> Unit)
    fun setOnMarkerDrag(l: (LatLng, Boolean) -> Unit)
    fun setMapType(type: Int)
    fun clearMarkers()
    fun setMyLocationEnabled(enabled: Boolean)

    /** Styles the my-location layer (its icon follows the screen's mode). */
    fun release()

    fun getCenter(): LatLng?

    fun attachToActivity() {
        // Call only after the activity's onCreate has assigned its map fragment.
        locationActivity.attachMapFragment()
    }

    // The location layer is only enabled once the location permissions are granted.
    fun requestLocationPermission(enable: Boolean) {
        // Disabling never prompts; enabling asks for fine and coarse location together.
        if (enable) {
            askForPermissions(locationActivity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .onGranted {
                    setMyLocationEnabled(true)
                }
                .onDenied {
                    // Denial and a disallow by the applet both leave the layer off.
                    setMyLocationEnabled(false)
                }
                .onDisallowByApplet {
                    setMyLocationEnabled(false)
                }
                .go()
        } else {
            setMyLocationEnabled(false)
        }
    }

    interface MapListener {
        fun onLoaded()
        fun onMoved(latLng: LatLng)
        fun onPicked(latLng: LatLng)
    }

}
