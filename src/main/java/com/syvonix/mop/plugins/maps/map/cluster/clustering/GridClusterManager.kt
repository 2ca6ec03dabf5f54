package com.syvonix.mop.plugins.maps.map.cluster.clustering

import android.content.Context
import android.graphics.Point
import com.syvonix.mop.plugins.maps.map.MapView
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt
import kotlin.math.floor

/**
 * The clustering the three maps share: items whose screen points fall in the same square of
 * [gridSize] dp make one cluster marker at their mean position; an item alone gets its own marker.
 * The manager takes the map's marker taps and hands them to the cluster, item or plain-marker
 * listener. A map's manager says how its SDK projects a point and adds and removes markers.
 */
abstract class GridClusterManager<M : Any, O>(
    private val mapView: MapView<*, *>,
    private val context: Context
) : ClusterManager<MyClusterItem, M, O> {

    private val items = LinkedHashSet<MyClusterItem>()
    private val clusters = HashMap<M, Cluster<MyClusterItem>>()
    private var markerClickListener: ClusterManager.OnMarkerClickListener<M>? = null
    private var itemClickListener: ClusterManager.OnClusterItemClickListener<M>? = null
    private var clusterClickListener: ClusterManager.OnClusterClickListener<M, MyClusterItem>? = null

    override val algorithm = object : ClusterManager.Algorithm<MyClusterItem> {
        override val items: Collection<MyClusterItem> get() = this@GridClusterManager.items

        override fun removeItem(item: MyClusterItem) {
            this@GridClusterManager.items.remove(item)
        }
    }
    override val markerCollection = ClusterManager.MarkerCollection<M>()
    override val clusterMarkerCollection = ClusterManager.MarkerCollection<M>()
    override var isClusterEnabled: Boolean = true

    override var gridSize: Int = 60

    /** The map's projection of a position to a screen point; null while the map has none. */
    protected abstract fun projection(): ((LatLng) -> Point)?

    /** Draws an item alone; null when the SDK draws nothing. */
    protected abstract fun addItemMarker(item: MyClusterItem): M?

    /** Draws a cluster's marker at its position. */
    protected abstract fun addClusterMarker(cluster: Cluster<MyClusterItem>): M

    protected abstract fun removeMarker(marker: M)

    /** Stops hearing the map's marker taps. */
    protected abstract fun unbindMap()

    override fun addItems(items: Collection<MyClusterItem>) {
        this.items.addAll(items)
    }

    override fun clearItems() {
        items.clear()
    }

    override fun cluster() {
        removeMarkers()
        if (items.isEmpty()) return
        val projection = projection() ?: return
        val cell = DimensionUtilsKt.dpToPx(context, gridSize).coerceAtLeast(1).toDouble()
        val groups = items.groupBy {
            val p = projection(it.position)
            floor(p.x / cell) to floor(p.y / cell)
        }
        for (group in groups.values) {
            if (group.size == 1) {
                addItemMarker(group[0])?.let { markerCollection.markers.add(it) }
                continue
            }
            val center = LatLng(group.map { it.position.latitude }.average(), group.map { it.position.longitude }.average())
            val cluster = object : Cluster<MyClusterItem> {
                override val position = center
                override val items: Collection<MyClusterItem> = group
            }
            val marker = addClusterMarker(cluster)
            clusterMarkerCollection.markers.add(marker)
            clusters[marker] = cluster
            if (!isClusterEnabled) {
                // The page draws its own cluster markers: it is told of each cluster.
                PageSubscribeMapEventNotifier.notifyMarkerClusterCreate(
                    mapView.getMapHost(), mapView.mapParams.mapId, marker.hashCode(), center, group.mapNotNull { it.model.id }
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
        unbindMap()
    }

    override fun setOnMarkerClickListener(listener: ClusterManager.OnMarkerClickListener<M>?) {
        markerClickListener = listener
    }

    override fun setOnClusterItemClickListener(listener: ClusterManager.OnClusterItemClickListener<M>?) {
        itemClickListener = listener
    }

    override fun setOnClusterClickListener(listener: ClusterManager.OnClusterClickListener<M, MyClusterItem>?) {
        clusterClickListener = listener
    }

    protected fun onMarkerClick(marker: M): Boolean {
        clusters[marker]?.let { return clusterClickListener?.onClusterClick(marker, it) ?: false }
        if (marker in markerCollection.markers) return itemClickListener?.onClusterItemClick(marker) ?: false
        return markerClickListener?.onMarkerClick(marker) ?: false
    }

    private fun removeMarkers() {
        markerCollection.markers.forEach { removeMarker(it) }
        markerCollection.markers.clear()
        clusterMarkerCollection.markers.forEach { removeMarker(it) }
        clusterMarkerCollection.markers.clear()
        clusters.clear()
    }
}
