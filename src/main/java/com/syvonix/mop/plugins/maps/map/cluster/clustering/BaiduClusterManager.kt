/*
 * Clusters a Baidu map's markers by GridClusterManager's grid and fills in the Baidu parts: the
 * projection from a position to screen pixels, how item and cluster markers are added and removed,
 * and the tap wiring. init routes the whole map's marker taps to the base class's onMarkerClick,
 * and unbindMap takes that listener off again, so the two belong together.
 */
package com.syvonix.mop.plugins.maps.map.cluster.clustering

import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.renderer.ClusterRenderer
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

/**
 * The Baidu map's clustering ([GridClusterManager], the AMap map's rule); a cluster's marker is the
 * default count badge.
 */
class BaiduClusterManager(private val fragment: BaiduMapFragment) :
    GridClusterManager<Marker, MarkerOptions>(fragment, fragment.requireContext()) {

    init {
        fragment.baiduMap.setOnMarkerClickListener { onMarkerClick(it) }
    }

    /**
     * Null when the Baidu map gives no projection; otherwise a function from a plug-in LatLng to
     * its screen point.
     */
    override fun projection() = fragment.baiduMap.projection?.let { projection ->
        { p: com.syvonix.mop.plugins.maps.map.model.LatLng -> projection.toScreenLocation(com.baidu.mapapi.model.LatLng(p.latitude, p.longitude)) }
    }

    override fun addItemMarker(item: MyClusterItem): Marker? = createMarker(fragment, item.model)

    /**
     * The badge shows cluster.items.size, a zIndex of Int.MAX_VALUE draws it above the item
     * markers, and addOverlay's result is cast to Marker.
     */
    override fun addClusterMarker(cluster: Cluster<MyClusterItem>): Marker = fragment.baiduMap.addOverlay(
        MarkerOptions()
            .position(com.baidu.mapapi.model.LatLng(cluster.position.latitude, cluster.position.longitude))
            .icon(BitmapDescriptorFactory.fromBitmap(ClusterRenderer.countIcon(fragment.requireContext(), cluster.items.size)))
            .zIndex(Int.MAX_VALUE)
    ) as Marker

    override fun removeMarker(marker: Marker) = marker.remove()

    override fun unbindMap() {
        fragment.baiduMap?.setOnMarkerClickListener(null)
    }
}
