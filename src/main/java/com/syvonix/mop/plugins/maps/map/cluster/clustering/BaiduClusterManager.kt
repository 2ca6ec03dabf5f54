package com.syvonix.mop.plugins.maps.map.cluster.clustering

import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.renderer.ClusterRenderer
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt
import kotlin.math.floor

/**
 * The Baidu map's clustering, by the same rule as the AMap map's: items whose screen points share a
 * square of [gridSize] dp make one cluster marker (the default count badge) at their mean position;
 * an item alone gets its own marker. The manager takes the map's marker taps.
 */
class BaiduClusterManager(private val fragment: BaiduMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions> {

    private val items = LinkedHashSet<MyClusterItem>()
    private val clusters = HashMap<Marker, Cluster<MyClusterItem>>()
    private var markerClickListener: ClusterManager.OnMarkerClickListener<Marker>? = null
    private var itemClickListener: ClusterManager.OnClusterItemClickListener<Marker>? = null
    private var clusterClickListener: ClusterManager.OnClusterClickListener<Marker, MyClusterItem>? = null

    override val algorithm = object : ClusterManager.Algorithm<MyClusterItem> {
        override val items: Collection<MyClusterItem> get() = this@BaiduClusterManager.items

        override fun removeItem(item: MyClusterItem) {
            this@BaiduClusterManager.items.remove(item)
        }
    }
    override val markerCollection = ClusterManager.MarkerCollection<Marker>()
    override val clusterMarkerCollection = ClusterManager.MarkerCollection<Marker>()
    override var isClusterEnabled: Boolean = true
    override var gridSize: Int = 60

    init {
        fragment.baiduMap.setOnMarkerClickListener { onMarkerClick(it) }
    }

    override fun addItems(items: Collection<MyClusterItem>) {
        this.items.addAll(items)
    }

    override fun clearItems() {
        items.clear()
    }

    override fun cluster() {
        removeMarkers()
        if (items.isEmpty()) return
        val projection = fragment.baiduMap.projection ?: return
        val cell = DimensionUtilsKt.dpToPx(fragment.requireContext(), gridSize).coerceAtLeast(1).toDouble()
        val groups = items.groupBy {
            val p = projection.toScreenLocation(com.baidu.mapapi.model.LatLng(it.position.latitude, it.position.longitude))
            floor(p.x / cell) to floor(p.y / cell)
        }
        for (group in groups.values) {
            if (group.size == 1) {
                createMarker(fragment, group[0].model)?.let { markerCollection.markers.add(it) }
                continue
            }
            val center = LatLng(group.map { it.position.latitude }.average(), group.map { it.position.longitude }.average())
            val marker = fragment.baiduMap.addOverlay(
                MarkerOptions()
                    .position(com.baidu.mapapi.model.LatLng(center.latitude, center.longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(ClusterRenderer.countIcon(fragment.requireContext(), group.size)))
                    .zIndex(Int.MAX_VALUE)
            ) as Marker
            clusterMarkerCollection.markers.add(marker)
            clusters[marker] = object : Cluster<MyClusterItem> {
                override val position = center
                override val items: Collection<MyClusterItem> = group
            }
            if (!isClusterEnabled) {
                // The page draws its own cluster markers: it is told of each cluster.
                PageSubscribeMapEventNotifier.notifyMarkerClusterCreate(
                    fragment.getMapHost(), fragment.mapParams.mapId, marker.hashCode(), center, group.mapNotNull { it.model.id }
                )
            }
        }
    }

    override fun updateClusters() {
        cluster()
    }

    override fun destroy() {
        removeMarkers()
        items.clear()
        fragment.baiduMap?.setOnMarkerClickListener(null)
    }

    override fun setOnMarkerClickListener(listener: ClusterManager.OnMarkerClickListener<Marker>?) {
        markerClickListener = listener
    }

    override fun setOnClusterItemClickListener(listener: ClusterManager.OnClusterItemClickListener<Marker>?) {
        itemClickListener = listener
    }

    override fun setOnClusterClickListener(listener: ClusterManager.OnClusterClickListener<Marker, MyClusterItem>?) {
        clusterClickListener = listener
    }

    private fun onMarkerClick(marker: Marker): Boolean {
        clusters[marker]?.let { return clusterClickListener?.onClusterClick(marker, it) ?: false }
        if (marker in markerCollection.markers) return itemClickListener?.onClusterItemClick(marker) ?: false
        return markerClickListener?.onMarkerClick(marker) ?: false
    }

    private fun removeMarkers() {
        markerCollection.markers.forEach { it.remove() }
        markerCollection.markers.clear()
        clusterMarkerCollection.markers.forEach { it.remove() }
        clusterMarkerCollection.markers.clear()
        clusters.clear()
    }
}
