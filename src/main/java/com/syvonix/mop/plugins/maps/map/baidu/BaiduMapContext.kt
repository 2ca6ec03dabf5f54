package com.syvonix.mop.plugins.maps.map.baidu

import android.app.Activity
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt

/**
 * The page-level calls of one Baidu map ([mapId]): fitting the map to points with [padding] (top,
 * right, bottom, left in pixels; 20 dp each when not given), answering [callback] when given.
 */
class BaiduMapContext(
    private val activity: Activity,
    private val mapId: String,
    private val fragment: BaiduMapFragment,
    private val padding: Array<Int>?,
    private val callback: ICallback?
) {

    /** Moves the map so that every point shows (includePoints at the map's creation and load). */
    fun includePoints(points: List<LatLng>) {
        if (points.isEmpty()) {
            callback?.onSuccess(null)
            return
        }
        fragment.runWhenMapReady {
            val builder = LatLngBounds.Builder()
            points.forEach { builder.include(com.baidu.mapapi.model.LatLng(it.latitude, it.longitude)) }
            val pads = padding ?: DimensionUtilsKt.dpToPx(activity, 20).let { arrayOf(it, it, it, it) }
            fragment.baiduMap.animateMapStatus(
                MapStatusUpdateFactory.newLatLngBounds(builder.build(), pads[3], pads[0], pads[1], pads[2]),
                400
            )
            callback?.onSuccess(null)
        }
    }
}
