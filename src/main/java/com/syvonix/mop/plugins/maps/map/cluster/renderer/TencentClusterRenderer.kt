/*
 * Connects ClusterRenderer to the Tencent map SDK. It converts shared LatLng values into
 * TencentLatLng for marker options, marker moves and bounds checks, and converts them back when
 * reading marker positions. Bitmaps become Tencent BitmapDescriptor icons, and zoom is read from
 * the camera position. Projection and bounds are passed around as Any and cast back to the Tencent
 * types, so they must come from getProjection and getVisibleBounds in this renderer.
 */
package com.syvonix.mop.plugins.maps.map.cluster.renderer

import android.content.Context
import android.graphics.Bitmap
import com.syvonix.mop.plugins.maps.map.cluster.clustering.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.clustering.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.tencent.tencentmap.mapsdk.maps.Projection
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

class TencentClusterRenderer(
    context: Context,
    private val map: TencentMap,
    clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) :
    ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(
        context,
        clusterManager
    ) {

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        marker.position = TencentLatLng(position.latitude, position.longitude)
    }

    override fun getVisibleBounds(projection: Any): Any {
        (projection as Projection).run {
            return try {
                visibleRegion.latLngBounds
            } catch (e: Exception) {
                e.printStackTrace()
                // When the visible region cannot be read, the exception is printed and a bounds
                // containing only (0.0, 0.0) is used instead, so boundsContains rejects almost
                // every position.
                LatLngBounds.Builder()
                    .include(TencentLatLng(0.0, 0.0)).build()
            }
        }
    }

    override fun getProjection(): Any {
        return map.projection
    }

    /**
     * A null camera position gives a zoom of 0.0 instead of throwing.
     */
    override val zoom: Float
        get() = map.cameraPosition?.zoom ?: 0.0f

    override fun configureMarkerOptions(
        cluster: Cluster<MyClusterItem>,
        markerOptions: MarkerOptions
    ) {
        // The z-index is set after the base configuration, so Float.MAX_VALUE is the value that
        // remains, placing clusters above the other markers.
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
        return marker.position.let { LatLng(it.latitude, it.longitude) }
    }

    override fun toMarkerOptions(position: LatLng): MarkerOptions {
        // The Tencent MarkerOptions constructor takes the position directly, with latitude before
        // longitude.
        return MarkerOptions(TencentLatLng(position.latitude, position.longitude))
    }

    override fun boundsContains(bounds: Any, position: LatLng): Boolean {
        return (bounds as LatLngBounds).contains(TencentLatLng(position.latitude, position.longitude))
    }
}
