/*
 * Fills in the AMap-specific steps of ClusterRenderer: reading the camera zoom, converting between
 * the shared LatLng model and AMap coordinates, building marker options and icons from bitmaps,
 * and testing positions against the visible region. Projections and bounds are passed around as
 * Any. getVisibleBounds therefore expects the object returned by getProjection, and boundsContains
 * expects the result of getVisibleBounds; anything else fails the cast.
 */
package com.syvonix.mop.plugins.maps.map.cluster.renderer

import android.content.Context
import android.graphics.Bitmap
import com.amap.api.maps.AMap
import com.amap.api.maps.Projection
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.cluster.clustering.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.clustering.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

class AmapClusterRenderer(
    context: Context,
    private val map: AMap,
    clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) :
    ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(
        context,
        clusterManager
    ) {

    override val zoom: Float
        get() = map.cameraPosition.zoom

    override fun toMarkerOptions(position: LatLng): MarkerOptions {
        return MarkerOptions().position(com.amap.api.maps.model.LatLng(position.latitude, position.longitude))
    }

    /**
     * If reading the visible region throws, the error is printed and a bounds holding only (0.0,
     * 0.0) is returned. boundsContains is then true only for that point.
     */
    override fun getVisibleBounds(projection: Any): Any {
        (projection as Projection).run {
            return try {
                visibleRegion.latLngBounds
            } catch (e: Exception) {
                e.printStackTrace()
                LatLngBounds.Builder().include(com.amap.api.maps.model.LatLng(0.0, 0.0)).build()
            }
        }
    }

    override fun getProjection(): Any {
        return map.projection
    }

    override fun configureMarkerOptions(
        cluster: Cluster<MyClusterItem>,
        markerOptions: MarkerOptions
    ) {
        // The base configuration runs first, so the highest z-index set afterwards wins and keeps
        // cluster markers above the other markers.
        super.configureMarkerOptions(cluster, markerOptions)
        markerOptions.zIndex(Float.MAX_VALUE)
    }

    override fun toBitmapDescriptor(bitmap: Bitmap): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    override fun setMarkerIcon(markerOpts: MarkerOptions, icon: BitmapDescriptor) {
        markerOpts.icon(icon)
    }

    override fun getMarkerPosition(marker: Marker): LatLng {
        // Reads the AMap position back into the shared model, passing latitude first.
        return marker.position.let { LatLng(it.latitude, it.longitude) }
    }

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        marker.setPosition(com.amap.api.maps.model.LatLng(position.latitude, position.longitude))
    }

    override fun boundsContains(bounds: Any, position: LatLng): Boolean {
        return (bounds as LatLngBounds).contains(com.amap.api.maps.model.LatLng(position.latitude, position.longitude))
    }
}
