package com.syvonix.mop.plugins.maps.map.cluster.clustering

import com.syvonix.mop.plugins.maps.map.model.LatLng

/** Items of a map that are drawn as one marker, at [position]. */
interface Cluster<T> {
    val position: LatLng
    val items: Collection<T>
    val size: Int get() = items.size
}
