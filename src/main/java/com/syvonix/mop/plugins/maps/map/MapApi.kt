package com.syvonix.mop.plugins.maps.map

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker

/**
 * The sub-tasks of invokeMapTask on one native map, one name each (the provider wrappers
 * implement them through MarkerAnimationController). Each answers through [ICallback].
 */
interface MapApi {
    fun rotateAndMoveMarker(
        markerId: Long?,
        destination: LatLng,
        autoRotate: Boolean,
        rotate: Double,
        moveWithRotate: Boolean,
        duration: Int,
        callback: ICallback
    )

    fun moveMarkerAlongPath(markerId: Long?, path: MutableList<LatLng>, rotate: Boolean, duration: Int, callback: ICallback)

    fun addMarkers(markers: List<Marker>, clear: Boolean, callback: ICallback)

    fun removeMarkers(markerIds: Array<Long?>, callback: ICallback?)

    /** initMarkerCluster: default cluster style, zoom in on a cluster's tap, grid size in dp. */
    fun updateMapSettings(enableDefaultStyle: Boolean, zoomOnClick: Boolean, gridSize: Int, callback: ICallback)

    fun toScreenLocation(longitude: Double?, latitude: Double?, callback: ICallback)

    fun fromScreenLocation(x: Int?, y: Int?, callback: ICallback)

    fun includePoints(points: MutableList<LatLng>, padding: Array<Int>?, callback: ICallback?)

    fun getTilt(callback: ICallback)

    fun getZoom(callback: ICallback)

    fun getRotate(callback: ICallback)

    fun getVisibleBounds(callback: ICallback)

    fun getCenter(apiName: String?, callback: ICallback)

    fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback)

    fun clampAnchor(anchor: Array<Double>, callback: ICallback)

    fun setMarkerIcon(host: Host, path: String, callback: ICallback)

    fun openLocation(latitude: Double, longitude: Double, name: String, callback: ICallback)
}
