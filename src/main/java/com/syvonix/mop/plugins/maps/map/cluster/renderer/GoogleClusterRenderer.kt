/*
 * Adapts ClusterRenderer to the Google Maps SDK. Zoom comes from the camera position, and shared
 * LatLng values are turned into Google LatLng for marker options, marker moves and bounds checks.
 * Bitmaps become BitmapDescriptor icons. getProjection and getVisibleBounds return untyped
 * objects, which getVisibleBounds and boundsContains cast back to Projection and LatLngBounds, so
 * only values produced by this renderer may be passed in.
 */
package com.syvonix.mop.plugins.maps.map.cluster.renderer

import android.content.Context
import android.graphics.Bitmap
import com.syvonix.mop.plugins.maps.map.cluster.clustering.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.clustering.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleClusterRenderer(
    context: Context,
    private val map: GoogleMap,
    clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) :
    ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(
        context,
        clusterManager
    ) {

    override val zoom: Float
        get() = map.cameraPosition.zoom

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        // Moves an existing marker in place through its position property instead of creating a
        // new one.
        marker.position = com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude)
    }

    override fun getVisibleBounds(projection: Any): Any {
        (projection as Projection).run {
            // A failure while reading the visible region is printed and replaced by bounds around
            // (0.0, 0.0) alone, so nearly every position then tests as outside.
            return try {
                visibleRegion.latLngBounds
            } catch (e: Exception) {
                e.printStackTrace()
                LatLngBounds.Builder()
                    .include(com.google.android.gms.maps.model.LatLng(0.0, 0.0)).build()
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
        // Float.MAX_VALUE is applied after the base settings, so it overrides any z-index they set
        // and draws clusters on top.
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
        // Converts the marker's Google position back into the shared LatLng model.
        return marker.position.let { LatLng(it.latitude, it.longitude) }
    }

    override fun toMarkerOptions(position: LatLng): MarkerOptions {
        return MarkerOptions().position(com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude))
    }

    override fun boundsContains(bounds: Any, position: LatLng): Boolean {
        return (bounds as LatLngBounds)
            .contains(com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude))
    }
}
