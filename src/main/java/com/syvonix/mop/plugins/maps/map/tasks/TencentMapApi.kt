/*
 * Serves map API requests against the Tencent map owned by the fragment and reports results
 * through ICallback. Query methods read the projection or camera position straight away and pass
 * the numbers to JSON helpers inherited from the base controller. Camera moves are deferred
 * through whenMapReady and animate over 400 ms with no completion listener. Their success is
 * therefore reported as soon as the animation starts, not when it ends.
 */
package com.syvonix.mop.plugins.maps.map.tasks

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.MarkerAnimationController
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds

internal class TencentMapApi(
    override val activity: FragmentActivity,
    name: String,
    override val mapController: TencentMapFragment,
    override val apiName: String?,
    callback: ICallback?
) : MarkerAnimationController<Marker, MarkerOptions>() {
    override val markerContext = MapProvider.TENCENT

    /**
     * Both coordinates null means centering on the user's location. Otherwise the given position
     * is used.
     */
    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val tencentMap = mapController.map

        if (longitude == null && latitude == null) {
            val location = mapController.userLocation()
            // With no location fix, the failure message depends on whether the my-location layer
            // is enabled. apiName must be non-null on this path.
            if (location == null) {
                callback.onFail(
                    apiFail(
                        apiName!!,
                        if (tencentMap.isMyLocationEnabled) "failed to get user location" else "not show user location"
                    )
                )
                return
            }

            mapController.whenMapReady {
                tencentMap.animateCamera(
                    CameraUpdateFactory.newLatLng(
                        TencentLatLng(
                            location.latitude,
                            location.longitude
                        )
                    ), 400, null
                )

                callback.onSuccess(null)
            }

            return
        }

        // At most one coordinate can be null here, and that one becomes 0.0. For example,
        // longitude 116.4 with latitude null animates to latitude 0.0, longitude 116.4.
        mapController.whenMapReady {
            tencentMap.animateCamera(
                CameraUpdateFactory.newLatLng(
                    TencentLatLng(
                        latitude ?: 0.0,
                        longitude ?: 0.0
                    )
                ), 400, null
            )

            callback.onSuccess(null)
        }
    }

    override fun toScreenLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val tencentMap = mapController.map

        // If either coordinate is missing, the near-right corner of the visible region is
        // converted instead of a caller position.
        val latLng = if (longitude == null || latitude == null) {
            tencentMap.projection.visibleRegion.nearRight
        } else {
            com.tencent.tencentmap.mapsdk.maps.model.LatLng(latitude, longitude)
        }

        val point = tencentMap.projection.toScreenLocation(latLng)

        callback.onSuccess(pointJson(point))
    }

    /**
     * Reports the visible bounding box as its south-west and north-east corners, longitude before
     * latitude for each.
     */
    override fun getVisibleBounds(callback: ICallback) {
        val tencentMap = mapController.map

        val bounds = tencentMap.projection.visibleRegion.latLngBounds
        val southwest = bounds.southwest
        val northeast = bounds.northeast

        callback.onSuccess(
            boundsJson(
                southwest.longitude,
                southwest.latitude,
                northeast.longitude,
                northeast.latitude
            )
        )
    }

    override fun getZoom(callback: ICallback) {
        val tencentMap = mapController.map
        val zoom = tencentMap.cameraPosition.zoom
        callback.onSuccess(scaleJson(zoom))
    }

    override fun fromScreenLocation(x: Int?, y: Int?, callback: ICallback) {
        // If either coordinate is missing, the top-left screen point (0, 0) is converted instead.
        val point = if (x != null && y != null) {
            Point(x, y)
        } else {
            Point(0, 0)
        }
        val tencentMap = mapController.map
        val latLng =
            tencentMap.projection.fromScreenLocation(point)
        callback.onSuccess(lngLatJson(latLng.longitude, latLng.latitude))
    }

    /**
     * The camera target is reported as the center, longitude first.
     */
    override fun getCenter(name: String?, callback: ICallback) {
        val tencentMap = mapController.map

        val cameraPosition = tencentMap.cameraPosition
        callback.onSuccess(
            lngLatJson(
                cameraPosition.target.longitude,
                cameraPosition.target.latitude
            )
        )
    }

    override fun getTilt(callback: ICallback) {
        val tencentMap = mapController.map
        val tilt = tencentMap.cameraPosition.tilt
        callback.onSuccess(skewJson(tilt))
    }

    override fun includePoints(points: MutableList<LatLng>, padding: Array<Int>?, callback: ICallback?) {
        // An empty list succeeds at once and leaves the camera where it is.
        if (points.isEmpty()) {
            callback?.onSuccess(null)
            return
        }

        mapController.whenMapReady {
            val boundsBuilder = LatLngBounds.Builder()
            // Null entries are skipped. Each remaining point widens the bounds the builder will
            // produce.
            points.forEach {
                it?.apply {
                    boundsBuilder.include(TencentLatLng(latitude, longitude))
                }
            }

            val bounds = boundsBuilder.build()
            // Without explicit padding, use the same 20dp on every side
            val mPadding = padding ?: dpToPx(activity, 20).let { arrayOf(it, it, it, it) }
            // mPadding needs at least four entries, read as top, right, bottom, left, as the AMap
            // handler reads them.
            val top = mPadding[0]
            val right = mPadding[1]
            val bottom = mPadding[2]
            val left = mPadding[3]

            // newLatLngBoundsRect takes left, right, top and bottom, so the array order is
            // shuffled here. For example, padding [10, 20, 30, 40] gives left 40, right 20, top 10
            // and bottom 30.
            mapController.map.animateCamera(
                CameraUpdateFactory.newLatLngBoundsRect(
                    bounds,
                    left,
                    right,
                    top,
                    bottom
                ),
                400,
                null
            )
            callback?.onSuccess(null)
        }
    }

    /**
     * Runs the base class handling first and then reports success unconditionally.
     */
    override fun clampAnchor(anchor: Array<Double>, callback: ICallback) {
        super.clampAnchor(anchor, callback)
        val tencentMap = mapController.map
        // anchor must hold at least two entries. They become the camera-center proportions for x
        // and y, converted to Float.
        tencentMap.setCameraCenterProportion(anchor[0].toFloat(), anchor[1].toFloat())
        callback.onSuccess(null)
    }

    /**
     * Replaces the user-location icon. The fragment's location style gets the bitmap as its icon,
     * then the style is assigned back to the map so the map uses it.
     */
    override fun setMarkerBitmap(bitmap: Bitmap) {
        val myLocationStyle = mapController.locationStyle()
        myLocationStyle.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        mapController.map.myLocationStyle = myLocationStyle
    }
}
