package com.syvonix.mop.plugins.maps.map.cluster.clustering

/**
 * The clustering of a map's markers that join clusters ([T] the item, [M] the provider's marker,
 * [O] its options): the items, the markers drawn for single items and for clusters, and the taps
 * on them.
 */
interface ClusterManager<T, M, O> {

    val algorithm: Algorithm<T>

    /** Markers of items drawn alone. */
    val markerCollection: MarkerCollection<M>

    /** Markers drawn for clusters of two or more items. */
    val clusterMarkerCollection: MarkerCollection<M>

    /** True when clusters get the default style; else the page styles them (the create event). */
    var isClusterEnabled: Boolean

    /** The side of a cluster's square, in dp. */
    var gridSize: Int

    fun addItems(items: Collection<T>)

    fun clearItems()

    /** Groups the items anew and redraws their markers. */
    fun cluster()

    /** The camera settled: the grouping follows the new zoom. */
    fun updateClusters()

    fun destroy()

    fun setOnMarkerClickListener(listener: OnMarkerClickListener<M>?)

    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<M>?)

    fun setOnClusterClickListener(listener: OnClusterClickListener<M, T>?)

    interface Algorithm<T> {
        val items: Collection<T>

        fun removeItem(item: T)
    }

    class MarkerCollection<M> {
        val markers: MutableList<M> = ArrayList()
    }

    /** A tap on a marker that joins no cluster. */
    fun interface OnMarkerClickListener<M> {
        fun onMarkerClick(marker: M): Boolean
    }

    fun interface OnClusterItemClickListener<M> {
        fun onClusterItemClick(marker: M): Boolean
    }

    fun interface OnClusterClickListener<M, T> {
        fun onClusterClick(marker: M, cluster: Cluster<T>): Boolean
    }
}
