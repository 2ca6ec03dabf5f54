package com.syvonix.mop.plugins.maps.map.cluster.clustering

import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.renderer.AmapClusterRenderer
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.marker.AMapMarkerHandler
import com.syvonix.mop.plugins.maps.map.marker2.MarkerHelper
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId2
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt
import kotlin.math.floor

/**
 * The AMap map's clustering: items whose screen points fall in the same square of [gridSize] dp
 * make one cluster marker at their mean position, drawn by [AmapClusterRenderer]; an item alone
 * gets its own marker. The manager
 * takes the map's marker taps and hands them to the cluster, item or plain-marker listener.
 */
internal class ClusterManagerImpl(private val fragment: AMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions> {

    private val items = LinkedHashSet<MyClusterItem>()
    private val clusters = HashMap<Marker, Cluster<MyClusterItem>>()
    private var markerClickListener: ClusterManager.OnMarkerClickListener<Marker>? = null
    private var itemClickListener: ClusterManager.OnClusterItemClickListener<Marker>? = null
    private var clusterClickListener: ClusterManager.OnClusterClickListener<Marker, MyClusterItem>? = null

    override val algorithm = object : ClusterManager.Algorithm<MyClusterItem> {
        override val items: Collection<MyClusterItem> get() = this@ClusterManagerImpl.items

        override fun removeItem(item: MyClusterItem) {
            this@ClusterManagerImpl.items.remove(item)
        }
    }
    override val markerCollection = ClusterManager.MarkerCollection<Marker>()
    override val clusterMarkerCollection = ClusterManager.MarkerCollection<Marker>()
    override var isClusterEnabled: Boolean = true

    override var gridSize: Int = 60

    private val renderer = AmapClusterRenderer(fragment.requireContext(), fragment.map, this)

    init {
        // The map's marker taps come here; a tap on a marker's callout is the page's callouttap.
        AMapMarkerHandler(fragment).apply {
            onMarkerClick = { this@ClusterManagerImpl.onMarkerClick(it) }
            onInfoWindowClick = {
                PageSubscribeMapEventNotifier.notifyCalloutTap(
                    fragment.getMapHost(), fragment.mapParams.mapId, getMarkerId2(MapProvider.AMAP, it)
                )
            }
        }.bindMapListeners()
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
        val projection = fragment.map.projection
        val cell = DimensionUtilsKt.dpToPx(fragment.requireContext(), gridSize).coerceAtLeast(1).toDouble()
        val groups = items.groupBy {
            val p = projection.toScreenLocation(com.amap.api.maps.model.LatLng(it.position.latitude, it.position.longitude))
            floor(p.x / cell) to floor(p.y / cell)
        }
        for (group in groups.values) {
            if (group.size == 1) {
                markerCollection.markers.add(MarkerHelper.addMarker(fragment, group[0].model))
                continue
            }
            val center = LatLng(group.map { it.position.latitude }.average(), group.map { it.position.longitude }.average())
            val cluster = object : Cluster<MyClusterItem> {
                override val position = center
                override val items: Collection<MyClusterItem> = group
            }
            val marker = fragment.map.addMarker(renderer.clusterMarkerOptions(cluster))
            clusterMarkerCollection.markers.add(marker)
            clusters[marker] = cluster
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
        fragment.map?.apply {
            setOnMarkerClickListener(null)
            setOnInfoWindowClickListener(null)
            setInfoWindowAdapter(null)
        }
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
