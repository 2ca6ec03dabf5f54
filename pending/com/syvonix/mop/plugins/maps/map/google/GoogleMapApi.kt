package com.syvonix.mop.plugins.maps.map.google

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.common.util.dpToPx
import com.syvonix.mop.plugins.maps.map.MarkerAnimationController
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds

/**
 * Google Maps backing for the map API. Every camera or projection read goes through the fragment's
 * googleMap, so it must be ready before any of these calls.
 */
internal class GoogleMapApi(
        private val activity: FragmentActivity,
        apiName: String,
        private val mapView: GoogleMapFragment,
        private val mapId: String?,
        callback: ICallback?
) : MarkerAnimationController() {

    override fun getActivity(): FragmentActivity {
        return activity
    }

    override fun getApiName(): String? {
        return mapId
    }

    override fun getMapController(): GoogleMapFragment {
        return mapView
    }

    override fun getMarkerContext(): MapProvider {
        return MapProvider.GOOGLE
    }

    override fun getCenter(mapId: String?, callback: ICallback) {
        // buildLocationJson takes longitude before latitude, so the target's fields are passed in
        // that order.
        val mCameraPosition = getMapController().googleMap.cameraPosition
        callback.onSuccess(buildLocationJson(mCameraPosition.target.longitude, mCameraPosition.target.latitude))
    }

    override fun getZoom(callback: ICallback) {
        val mCameraPosition = getMapController().googleMap.cameraPosition
        val zoom = mCameraPosition.zoom
        callback.onSuccess(buildScaleJson(zoom.toDouble()))
    }

    override fun getTilt(callback: ICallback) {
        val mCameraPosition = getMapController().googleMap.cameraPosition
        val tilt = mCameraPosition.tilt
        callback.onSuccess(buildSkewJson(tilt.toDouble()))
    }

    override fun getBounds(callback: ICallback) {
        val projection = getMapController().googleMap.projection
        // latLngBounds is the smallest box holding the visible region, so on a tilted or rotated
        // map it covers more than is on screen.
        val latLngBounds = projection.visibleRegion.latLngBounds
        val southwest = latLngBounds.southwest
        val northeast = latLngBounds.northeast
        callback.onSuccess(buildBoundsJson(southwest.longitude, southwest.latitude,
                northeast.longitude, northeast.latitude))

    }

    override fun moveCamera(lng: Double?, lat: Double?, callback: ICallback) {
        val googleMap = getMapController().googleMap
        // The map centers on the user's location only when both coordinates are absent. If just
        // one is missing, the else branch runs.
        if (lng == null && lat == null) {
            val location = getMapController().getCurrentLocation()
            if (location != null) {
                // animateCamera returns before the 400 ms animation ends, so onSuccess fires while
                // the camera is still moving.
                getMapController().runAfterCameraIdle {
                    googleMap.animateCamera(
                        CameraUpdateFactory.newLatLng(
                            com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude)
                        ), 400, null
                    )
                    callback.onSuccess(null)
                }
            } else {
                // The message tells apart a hidden my-location layer from a location that could
                // not be read.
                callback.onFail(apiFail(getApiName()!!, if (googleMap.isMyLocationEnabled) {
                    "failed to get user location"
                } else {
                    "not show user location"
                }))
            }
        } else {
            // A single missing coordinate becomes 0.0. For example, lng = 120.0 with lat = null
            // animates to latitude 0.0, longitude 120.0.
            getMapController().runAfterCameraIdle {
                googleMap.animateCamera(
                    CameraUpdateFactory.newLatLng(
                        com.google.android.gms.maps.model.LatLng(lat?: 0.0, lng?: 0.0)
                    ), 400, null
                )
                callback.onSuccess(null)
            }
        }
    }

    override fun includePoints(points: MutableList<LatLng?>, padding: Array<Int>?, callback: ICallback?) {
        // An empty list succeeds at once without moving the camera or waiting for idle.
        if (points.isEmpty()) {
            callback?.onSuccess(null)
            return
        }
        getMapController().runAfterCameraIdle {
            val boundsBuilder = LatLngBounds.Builder()
            for (point in points) {
                if (point == null) {
                    continue
                }
                boundsBuilder.include(com.google.android.gms.maps.model.LatLng(point.latitude, point.longitude))
            }
            val latLngBounds = boundsBuilder.build()
            // Default padding is 20 dp per side, converted to pixels for the screen density.
            val paddings: Array<Int> = padding ?: dpToPx(activity, 20).let { arrayOf<Int>(it, it, it, it) }
            // Only the first padding value is applied to the bounds
            getMapController().googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, paddings[0]), 400, null)
            callback?.onSuccess(null)
        }
    }

    override fun toScreenLocation3(lng: Double?, lat: Double?, callback: ICallback) {
        val googleMap = getMapController().googleMap
        // Without a full coordinate, the near-right corner of the visible region is used
        val latLng = if (lng == null || lat == null)
            googleMap.projection.visibleRegion.nearRight
        else
            com.google.android.gms.maps.model.LatLng(lat, lng)

        val point = googleMap.projection.toScreenLocation(latLng)
        callback.onSuccess(point.buildPointJson())
    }

    override fun fromScreenLocation3(x: Int?, y: Int?, callback: ICallback) {
        // If either x or y is missing, the lookup uses the map view's top-left corner.
        val point = if (x != null && y != null) Point(x, y) else Point(0, 0)
        val latLng = getMapController().googleMap.projection.fromScreenLocation(point)

        callback.onSuccess(buildLocationJson(latLng.longitude, latLng.latitude))
    }

    override fun clampAnchor(ds: Array<Double>, callback: ICallback) {
        // Here and in setMarkerIcon, the callback always gets a failure and nothing on the map
        // changes.
        val googleMapApiFail = apiFail(getApiName()!!, "unsupported")
        callback.onFail(googleMapApiFail)
    }

    override fun setMarkerIcon(host: Host, image: String, callback: ICallback) {
        val googleMapApiFail = apiFail(getApiName()!!, "unsupported")
        callback.onFail(googleMapApiFail)
    }

    override fun handleSnapshot(bitmap: Bitmap) {

    }
}
