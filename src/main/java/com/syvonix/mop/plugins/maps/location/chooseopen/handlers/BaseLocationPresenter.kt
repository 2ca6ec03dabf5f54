/*
 * Base presenter for a location-picking screen that holds its activity and map fragment only
 * through weak references. onActivityCreated stores the activity and wires the back button.
 * setOnMapReady then stores the fragment, requests location permission and wires the locate
 * button, which needs the activity already stored. moveTo and the withActivity and
 * runWithPresenter helpers act only while the matching reference is still alive, and onDestroy
 * drops both.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.os.Bundle
import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import java.lang.ref.WeakReference

abstract class BaseLocationPresenter(protected val key: String) : IController {
    private var activityRef: WeakReference<LocationActivity>? = null
    private var mapViewRef: WeakReference<MapFragment<*>>? = null
    /**
     * Set only through setMyLocationEnabled, including from moveTo's lock argument, and read back
     * by isReady.
     */
    private var ready = false

    override fun clearMarkers() = super.clearMarkers()
    override fun onResume() = super.onResume()

    protected abstract fun onLocationPicked(point: LatLng)

    fun setMyLocationEnabled(enabled: Boolean) {
        this.ready = enabled
    }

    override fun setOnMapReady(mapFragment: MapFragment<*>) {
        mapViewRef = WeakReference(mapFragment)
        mapFragment.release()
        mapFragment.requestLocationPermission(true)
        // Runs only if onActivityCreated came first; otherwise withActivity returns null and the
        // locate button stays without a listener.
        withActivity {
            it.findViewById<View>(R.id.locationIv).setOnClickListener {
                // Recenter on the current map center and report it as the picked location
                mapFragment.getCenter()?.also {
                    // Zoom is fixed at 16 regardless of the map's current scale.
                    mapFragment.moveCamera(
                        it.latitude, it.longitude, 16f
                    )
                    onLocationPicked(it)
                }
            }
        }
    }

    override fun onDestroy() {
        activityRef?.clear()
        activityRef = null
        mapViewRef?.clear()
        mapViewRef = null
    }

    override fun onActivityCreated(activity: LocationActivity, savedInstanceState: Bundle?) {
        this.activityRef = WeakReference(activity)
        activity.findViewById<View>(R.id.backBtn).setOnClickListener(
            BackButtonClickListener(activity)
        )
    }

    fun moveTo(lat: Double, lng: Double, scale: Float?, lock: Boolean) {
        // Without a held map fragment, neither the camera move nor the ready flag update happens.
        // The flag is set first: a map that moves at once reports the move's end within moveCamera.
        runWithPresenter {
            setMyLocationEnabled(lock)
            it.moveCamera(lat, lng, scale)
        }
    }

    /**
     * Yields null rather than failing when no activity is held or it has already been collected.
     */
    fun <R> withActivity(function: (LocationActivity) -> R): R? {
        return activityRef?.get()?.let {
            function(it)
        }
    }

    fun runWithPresenter(function: (MapFragment<*>) -> Unit) {
        mapViewRef?.get()?.also {
            function(it)
        }
    }

    fun isReady() = ready

    /**
     * Returns the constructor's key unchanged.
     */
    fun release() = key
}
