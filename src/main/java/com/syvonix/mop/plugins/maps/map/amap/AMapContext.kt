package com.syvonix.mop.plugins.maps.map.amap

import android.app.Activity
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLngBounds
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt

/**
 * The page-level calls of one AMap map ([mapId]): fitting the camera to points with [padding]
 * (top, right, bottom, left in pixels; 20 dp each when not given), answering [callback] when given.
 */
internal class AMapContext(
    private val activity: Activity,
    private val mapId: String,
    private val fragment: AMapFragment,
    private val padding: Array<Int>?,
    private val callback: ICallback?
) {

    /** Moves the camera so that every point shows (includePoints at the map's creation). */
    fun fitView(points: List<LatLng>) {
        if (points.isEmpty()) {
            callback?.onSuccess(null)
            return
        }
        fragment.runWhenMapReady {
            val builder = LatLngBounds.Builder()
            points.forEach { builder.include(com.amap.api.maps.model.LatLng(it.latitude, it.longitude)) }
            val pads = padding ?: DimensionUtilsKt.dpToPx(activity, 20).let { arrayOf(it, it, it, it) }
            fragment.map.animateCamera(
                CameraUpdateFactory.newLatLngBoundsRect(builder.build(), pads[3], pads[1], pads[0], pads[2]),
                400,
                null
            )
            callback?.onSuccess(null)
        }
    }
}
