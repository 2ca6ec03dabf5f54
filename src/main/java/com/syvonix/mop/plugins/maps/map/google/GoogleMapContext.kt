package com.syvonix.mop.plugins.maps.map.google

import android.app.Activity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt

/**
 * The page-level calls of one Google map ([mapId]): fitting the camera to points with [padding]
 * (Google takes one padding for every side: the first; 20 dp when not given), answering
 * [callback] when given.
 */
class GoogleMapContext(
    private val activity: Activity,
    private val mapId: String,
    private val fragment: GoogleMapFragment,
    private val padding: Array<Int>?,
    private val callback: ICallback?
) {

    /** Moves the camera so that every point shows (includePoints at the map's load). */
    fun includePoints(points: List<LatLng>) {
        if (points.isEmpty()) {
            callback?.onSuccess(null)
            return
        }
        fragment.runWhenMapReady {
            val builder = LatLngBounds.Builder()
            points.forEach { builder.include(com.google.android.gms.maps.model.LatLng(it.latitude, it.longitude)) }
            val pad = padding?.get(0) ?: DimensionUtilsKt.dpToPx(activity, 20)
            fragment.map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), pad), 400, null)
            callback?.onSuccess(null)
        }
    }
}
