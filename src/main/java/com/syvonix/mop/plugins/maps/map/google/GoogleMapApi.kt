/*
 * Implements the map API operations for Google Maps. It reads the camera and projection of the
 * GoogleMap held by the GoogleMapFragment controller and reports results to ICallback as JSON
 * built by inherited helpers. Camera moves are queued with runWhenMapReady and animate for 400 ms.
 * Coordinates move between the plugin's LatLng and Google's LatLng, whose constructor takes
 * latitude first. Anchor clamping and marker icons are answered with an "unsupported" failure.
 */
package com.syvonix.mop.plugins.maps.map.google

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import com.syvonix.mop.plugins.maps.map.MarkerAnimationController
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

internal class GoogleMapApi(
        override val activity: FragmentActivity,
        name: String,
        override val mapController: GoogleMapFragment,
        override val apiName: String?,
        callback: ICallback?
) : MarkerAnimationController<Marker, MarkerOptions>() {
    override val markerContext = MapProvider.GOOGLE

    /**
     * Reports the current camera target as longitude and latitude.
     */
    override fun getCenter(mapId: String?, callback: ICallback) {
        val mCameraPosition = mapController.googleMap.cameraPosition
        callback.onSuccess(lngLatJson(mCameraPosition.target.longitude, mCameraPosition.target.latitude))
    }

    /**
     * Google's camera zoom level is reported through scaleJson.
     */
    override fun getZoom(callback: ICallback) {
        val mCameraPosition = mapController.googleMap.cameraPosition
        val zoom = mCameraPosition.zoom
        callback.onSuccess(scaleJson(zoom))
    }

    /**
     * Google's camera tilt is reported as the skew value.
     */
    override fun getTilt(callback: ICallback) {
        val mCameraPosition = mapController.googleMap.cameraPosition
        val tilt = mCameraPosition.tilt
        callback.onSuccess(skewJson(tilt))
    }

    /**
     * Takes the southwest and northeast corners of the visible region's bounds and passes each one
     * longitude first.
     */
    override fun getVisibleBounds(callback: ICallback) {
        val projection = mapController.googleMap.projection
        val latLngBounds = projection.visibleRegion.latLngBounds
        val southwest = latLngBounds.southwest
        val northeast = latLngBounds.northeast
        callback.onSuccess(boundsJson(southwest.longitude, southwest.latitude,
                northeast.longitude, northeast.latitude))

    }

    /**
     * With both values null, the camera moves to the controller's last known location. With only
     * one null, the missing value becomes 0.0: lng=116.4, lat=null animates to latitude 0.0,
     * longitude 116.4.
     */
    override fun moveToLocation(lng: Double?, lat: Double?, callback: ICallback) {
        val googleMap = mapController.googleMap
        if (lng == null && lat == null) {
            val location = mapController.lastLocation
            if (location != null) {
                mapController.runWhenMapReady {
                    googleMap.animateCamera(
                        CameraUpdateFactory.newLatLng(
                            com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude)
                        ), 400, null
                    )
                    // Success is reported as soon as animateCamera is issued, not when the 400 ms
                    // animation finishes, since no animation callback is given.
                    callback.onSuccess(null)
                }
            } else {
                // The message depends on isMyLocationEnabled: when enabled, the location could not
                // be obtained; when disabled, the user location is not shown. apiName must be
                // non-null here.
                callback.onFail(apiFail(apiName!!, if (googleMap.isMyLocationEnabled) {
                    "failed to get user location"
                } else {
                    "not show user location"
                }))
            }
        } else {
            mapController.runWhenMapReady {
                googleMap.animateCamera(
                    CameraUpdateFactory.newLatLng(
                        com.google.android.gms.maps.model.LatLng(lat?: 0.0, lng?: 0.0)
                    ), 400, null
                )
                callback.onSuccess(null)
            }
        }
    }

    override fun includePoints(points: MutableList<LatLng>, padding: Array<Int>?, callback: ICallback?) {
        // An empty list succeeds at once and leaves the camera unchanged.
        if (points.isEmpty()) {
            callback?.onSuccess(null)
            return
        }
        mapController.runWhenMapReady {
            val boundsBuilder = LatLngBounds.Builder()
            for (point in points) {
                // Null entries are skipped rather than added to the bounds.
                if (point == null) {
                    continue
                }
                boundsBuilder.include(com.google.android.gms.maps.model.LatLng(point.latitude, point.longitude))
            }
            val latLngBounds = boundsBuilder.build()
            // The default is 20 dp converted to pixels and repeated for all four sides.
            val paddings: Array<Int> = padding ?: dpToPx(activity, 20).let { arrayOf<Int>(it, it, it, it) }
            // Only the first padding value is applied to the bounds
            mapController.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, paddings[0]), 400, null)
            callback?.onSuccess(null)
        }
    }

    override fun toScreenLocation(lng: Double?, lat: Double?, callback: ICallback) {
        val googleMap = mapController.googleMap
        // Without a full coordinate, the near-right corner of the visible region is used
        val latLng = if (lng == null || lat == null)
            googleMap.projection.visibleRegion.nearRight
        else
            com.google.android.gms.maps.model.LatLng(lat, lng)

        // Converts the geographic point to a pixel Point on the map view using the current
        // projection.
        val point = googleMap.projection.toScreenLocation(latLng)
        callback.onSuccess(pointJson(point))
    }

    override fun fromScreenLocation(x: Int?, y: Int?, callback: ICallback) {
        // If either coordinate is missing, the screen origin is converted, so the result is the
        // coordinate shown at the top-left corner of the map view.
        val point = if (x != null && y != null) Point(x, y) else Point(0, 0)
        val latLng = mapController.googleMap.projection.fromScreenLocation(point)

        callback.onSuccess(lngLatJson(latLng.longitude, latLng.latitude))
    }

    /**
     * Anchor clamping is not offered here, so the callback always fails with "unsupported".
     */
    override fun clampAnchor(ds: Array<Double>, callback: ICallback) {
        val googleMapApiFail = apiFail(apiName!!, "unsupported")
        callback.onFail(googleMapApiFail)
    }

    /**
     * Setting a marker icon from an image string is not offered here, so the call fails with
     * "unsupported".
     */
    override fun setMarkerIcon(host: Host, image: String, callback: ICallback) {
        val googleMapApiFail = apiFail(apiName!!, "unsupported")
        callback.onFail(googleMapApiFail)
    }

    override fun setMarkerBitmap(bitmap: Bitmap) {

    }
}
