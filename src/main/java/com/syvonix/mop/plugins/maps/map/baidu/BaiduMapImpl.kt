/*
 * Serves map API calls for a Baidu map held by a BaiduMapFragment: it moves and fits the camera,
 * converts between screen pixels and coordinates, and reads the visible bounds, zoom, centre and
 * tilt. Each method reads baiduMap through the fragment when it is called. Results go back through
 * the ICallback, using JSON helpers inherited from MarkerAnimationController. Camera moves run
 * inside runWhenMapReady with a 400 ms animation, and success is reported there only after the
 * animation has been started. Failures are built with apiFail from apiName.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import com.syvonix.mop.plugins.maps.map.MarkerAnimationController
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.provider.MapProvider

/**
 * 百度地图实现
 */
internal class BaiduMapImpl(override val activity: FragmentActivity,
                            mapId: String,
                            override val mapController: BaiduMapFragment,
                            override val apiName: String?,
                            callback: ICallback?) :
        MarkerAnimationController<Marker, MarkerOptions>() {

    /**
     * Getter alias that returns mapController on every read, so every method reaches the same
     * fragment and reads its baiduMap at call time.
     */
    private val mapProvider get() = mapController

    /**
     * Tags this implementation as the Baidu provider for the shared marker logic.
     */
    override val markerContext: MapProvider = MapProvider.BAIDU

    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val baiduMap = mapProvider.baiduMap
        // The camera moves to the last known user location only when both coordinates are missing.
        // If just one is missing, it becomes 0.0 below, so a longitude of 120.0 with no latitude
        // centres the map on (0.0, 120.0).
        if (longitude == null && latitude == null) {
            val lastLocation = mapProvider.lastLocation
            if (lastLocation == null) {
                // The message distinguishes a location layer that is on but has no fix from one
                // that is switched off.
                val errMsg =
                    if (baiduMap.isMyLocationEnabled) "failed to get user location" else "not show user location"
                // apiName is forced non-null here, so a null apiName throws instead of reporting
                // the failure.
                callback.onFail(apiFail(apiName!!, errMsg))
                return
            }

            // lastLocation is captured before this block, so the camera goes to the location known
            // when the call was made.
            mapProvider.runWhenMapReady {
                baiduMap.animateMapStatus(
                    MapStatusUpdateFactory.newLatLng(
                        com.baidu.mapapi.model.LatLng(
                            lastLocation.latitude,
                            lastLocation.longitude
                        )
                    ), 400
                )
                callback.onSuccess(null)
            }
            return
        }
        mapProvider.runWhenMapReady {
            baiduMap.animateMapStatus(
                MapStatusUpdateFactory.newLatLng(
                    com.baidu.mapapi.model.LatLng(latitude ?: 0.0, longitude ?: 0.0)
                ), 400
            )
            callback.onSuccess(null)
        }
    }

    override fun toScreenLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val baiduMap = mapProvider.baiduMap
        // Without both coordinates, the result is the bottom-right corner of the map's window
        // rectangle rather than a projected point.
        val point = if (longitude != null && latitude != null) {
            baiduMap.projection.toScreenLocation(com.baidu.mapapi.model.LatLng(latitude, longitude))
        } else {
            val winRound = baiduMap.mapStatus.winRound
            Point(winRound.right, winRound.bottom)
        }
        callback.onSuccess(pointJson(point))
    }

    override fun getVisibleBounds(callback: ICallback) {
        val baiduMap = mapProvider.baiduMap
        // The current visible bound is reported as its southwest and northeast corners, longitude
        // before latitude.
        val bounds = baiduMap.mapStatus.bound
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
        val baiduMap = mapProvider.baiduMap
        // The reported scale is one level below Baidu's zoom
        val zoom = baiduMap.mapStatus.zoom - 1
        // For example, a Baidu zoom of 15 is reported as 14.
        callback.onSuccess(scaleJson(zoom))
    }

    override fun fromScreenLocation(x: Int?, y: Int?, callback: ICallback) {
        // If either x or y is missing, the top-left pixel (0, 0) is converted instead.
        val point = if (x != null && y != null) Point(x, y) else Point(0, 0)
        val baiduMap = mapProvider.baiduMap
        val lng = baiduMap.projection.fromScreenLocation(point)
        callback.onSuccess(lngLatJson(lng.longitude, lng.latitude))
    }

    override fun getCenter(param: String?, callback: ICallback) {
        val baiduMap = mapProvider.baiduMap
        val mapCenter = baiduMap.mapStatus.target
        callback.onSuccess(lngLatJson(mapCenter.longitude, mapCenter.latitude))
    }

    override fun getTilt(callback: ICallback) {
        val baiduMap = mapProvider.baiduMap
        // The sign of the overlook angle is flipped, so an overlook of -30 is reported as a tilt
        // of 30.
        val skew = -baiduMap.mapStatus.overlook
        callback.onSuccess(skewJson(skew))
    }

    override fun includePoints(points: MutableList<LatLng>, padding: Array<Int>?, callback: ICallback?) {
        // An empty list reports success without moving the camera.
        if (points.isEmpty()) {
            callback?.onSuccess(null)
            return
        }
        mapProvider.runWhenMapReady {
            val builder = LatLngBounds.Builder()
            for (point in points) {
                if (point == null) continue
                builder.include(com.baidu.mapapi.model.LatLng(point.latitude, point.longitude))
            }
            val bounds = builder.build()
            // When no padding is given, 20 dp is converted to pixels and used on all four sides. A
            // supplied array must hold at least four entries.
            val pads = padding ?: run {
                val p = dpToPx(activity, 20)
                arrayOf(p, p, p, p)
            }
            // padding is top, right, bottom, left; Baidu expects left, top, right, bottom
            val update =
                MapStatusUpdateFactory.newLatLngBounds(
                    bounds,
                    pads[3],
                    pads[0],
                    pads[1],
                    pads[2]
                )
            // With padding [10, 20, 30, 40], the bounds are fitted with left 40, top 10, right 20
            // and bottom 30, animated over 400 ms, before success is reported.
            mapProvider.baiduMap.animateMapStatus(update, 400)
            callback?.onSuccess(null)
        }
    }

    override fun clampAnchor(anchor: Array<Double>, callback: ICallback) {
        // Anchor clamping always fails with "unsupported" on this map.
        callback.onFail(apiFail(apiName!!, "unsupported"))
    }

    override fun setMarkerBitmap(bitmap: Bitmap) {
        // 设置定位icon
        val baiduMap = mapProvider.baiduMap
        // The location layer is turned on for the icon change and turned back off afterwards only
        // if it was off before, so its visible state is left as it was.
        val isLocationEnabled = baiduMap.isMyLocationEnabled
        if (!isLocationEnabled) {
            baiduMap.setMyLocationEnabled(true)
        }
        // The icon is cleared first and then set to the new bitmap.
        mapProvider.setLocationIcon(null)
        mapProvider.setLocationIcon(bitmap)
        if (!isLocationEnabled) {
            baiduMap.setMyLocationEnabled(false)
        }
    }
}
