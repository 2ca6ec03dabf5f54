/*
 * Implements the marker and camera operations for an AMap-backed map on top of
 * MarkerAnimationController. Getters read the current camera or projection from the fragment's map
 * and pass the result to the callback as JSON built by the inherited helpers. Operations that move
 * the camera run inside the fragment's runWhenMapReady and report success once the 400 ms
 * animation has been started, not when it ends. Missing coordinates fall back to a fixed point
 * rather than failing, except when moveToLocation gets neither coordinate and no last location is
 * known.
 */
package com.syvonix.mop.plugins.maps.map.amap

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLngBounds
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.MarkerAnimationController
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import kotlin.math.max
import kotlin.math.min

internal class AMapHandler(override val activity: FragmentActivity, mapId: String, private val fragment: AMapFragment, override val apiName: String?, callback: ICallback?): MarkerAnimationController<Marker, MarkerOptions>() {

    override val markerContext: MapProvider = MapProvider.AMAP

    override val mapController: AMapFragment = fragment

    /**
     * The style is edited and then assigned back to the map, because changing the icon alone
     * doesn't reach the map.
     */
    override fun setMarkerBitmap(bitmap: Bitmap) {
        val style = mapController.myLocationStyle
        style.myLocationIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
        mapController.map.myLocationStyle = style
    }

    override fun getCenter(function: String?, callback: ICallback) {
        val latLng = mapController.map.cameraPosition.target
        callback.onSuccess(lngLatJson(latLng.longitude, latLng.latitude))
    }

    override fun getZoom(callback: ICallback) {
        val zoom = mapController.map.cameraPosition.zoom
        callback.onSuccess(scaleJson(zoom))
    }

    /**
     * An empty list reports success without moving the camera. Null entries are skipped, and the
     * default padding is 20 dp on every side.
     */
    override fun includePoints(points: MutableList<LatLng>, padding: Array<Int>?, callback: ICallback?) {
        if (points.isNotEmpty()) {
            mapController.runWhenMapReady {
                val builder = LatLngBounds.Builder()
                points.forEach {
                    if (it != null) {
                        builder.include(com.amap.api.maps.model.LatLng(it.latitude, it.longitude))
                    }
                }
                val bounds = builder.build()
                val pads = padding
                    ?: dpToPx(activity, 20).let { arrayOf(it, it, it, it) }
                // Padding order is top, right, bottom, left
                mapController.map.animateCamera(
                    CameraUpdateFactory.newLatLngBoundsRect(
                        bounds,
                        pads[3],
                        pads[1],
                        pads[0],
                        pads[2]
                    ),
                    400,
                    null
                )
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun getTilt(callback: ICallback) {
        val skew = mapController.map.cameraPosition.tilt
        callback.onSuccess(skewJson(skew))
    }

    override fun getVisibleBounds(callback: ICallback) {
        val visibleBounds = mapController.map.projection.visibleRegion.latLngBounds
        val southwest = visibleBounds.southwest
        val northeast = visibleBounds.northeast
        val points = boundsJson(southwest.longitude, southwest.latitude,
            northeast.longitude, northeast.latitude)
        callback.onSuccess(points)
    }

    /**
     * With both coordinates null it centers on the fragment's last location. If only one is null,
     * that one becomes 0.0, so a longitude of 120 with no latitude moves to (0, 120).
     */
    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val map = mapController.map
        if (latitude == null && longitude == null) {
            val lastLocation = mapController.lastLocation
            if (lastLocation != null) {
                mapController.runWhenMapReady {
                    map.animateCamera(
                        CameraUpdateFactory.changeLatLng(
                            com.amap.api.maps.model.LatLng(
                                lastLocation.latitude,
                                lastLocation.longitude
                            )
                        ),
                        400,
                        null
                    )
                    callback.onSuccess(null)
                }
            } else {
                // The message tells a disabled location layer apart from a location that is simply
                // not known yet.
                val errmsg = if (!map.isMyLocationEnabled) "not show user location"
                else "failed to get user location"
                callback.onFail(apiFail(apiName!!, errmsg))
                return
            }
        } else {
            mapController.runWhenMapReady {
                map.animateCamera(
                    CameraUpdateFactory.changeLatLng(
                        com.amap.api.maps.model.LatLng(latitude ?: 0.0, longitude ?: 0.0)
                    ),
                    400,
                    null
                )
                callback.onSuccess(null)
            }
        }
    }

    override fun toScreenLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val map = mapController.map
        // If either coordinate is missing, it uses the near-right corner of the visible region
        // instead.
        val latLng = if (longitude == null || latitude == null) {
            map.projection.visibleRegion.nearRight
        } else {
            com.amap.api.maps.model.LatLng(latitude, longitude)
        }
        val percent = map.projection.toScreenLocation(latLng)
        callback.onSuccess(pointJson(percent))
    }

    override fun fromScreenLocation(x: Int?, y: Int?, callback: ICallback) {
        // A missing x or y gives the top-left screen point (0, 0).
        val point = if (x != null && y != null) {
            Point(x, y)
        } else {
            Point(0, 0)
        }
        val map = mapController.map
        val position = map.projection.fromScreenLocation(point)
        callback.onSuccess(lngLatJson(position.longitude, position.latitude))
    }

    /**
     * The anchor percentages are clamped to 0.25–0.75 of the map's pixel size. Example: a 300 px
     * wide map with x 0.9 clamps to 0.75, so x = 225. With no style the size is 0 and the point is
     * (0, 0).
     */
    override fun clampAnchor(points: Array<Double>, callback: ICallback) {
        val width = dpToPx(activity, mapController.mapParams.style?.width ?: 0f)
        val height = dpToPx(activity, mapController.mapParams.style?.height ?: 0f)
        val percentX = points[0]
        val percentY = points[1]
        // Keep the anchor within the middle half of the map
        val finalX = min(0.75, max(0.25, percentX))
        val finalY = min(0.75, max(0.25, percentY))
        val x = (width * finalX).toInt()
        val y = (height * finalY).toInt()
        val map = mapController.map
        // This moves the map's center to the clamped screen pixel.
        map.setPointToCenter(x, y)
        // After one second, the current target is applied again and listeners are notified. This
        // step is skipped if the fragment has no view, yet success is still reported straight
        // away.
        mapController.view?.postDelayed({
            val cameraPosition = map.cameraPosition
            map.moveCamera(CameraUpdateFactory.changeLatLng(cameraPosition.target))
            mapController.notifyCameraChanged(cameraPosition)
        }, 1000)
        callback.onSuccess(null)
    }

}
