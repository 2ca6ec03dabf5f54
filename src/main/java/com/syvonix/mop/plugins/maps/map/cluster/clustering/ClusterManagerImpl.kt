/*
 * Clusters an AMap map's markers by GridClusterManager's grid, giving it AMap's screen projection
 * and its ways to add and remove markers. Single items are drawn through MarkerHelper, while
 * clusters use the renderer's marker options. Construction binds the map's marker and callout taps
 * through AMapMarkerHandler. unbindMap clears those map listeners and the info window adapter, so
 * it pairs with init.
 */
package com.syvonix.mop.plugins.maps.map.cluster.clustering

import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.renderer.AmapClusterRenderer
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.marker.AMapMarkerHandler
import com.syvonix.mop.plugins.maps.map.marker2.MarkerHelper
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

/**
 * The AMap map's clustering ([GridClusterManager]); cluster markers are drawn by
 * [AmapClusterRenderer].
 */
internal class ClusterManagerImpl(private val fragment: AMapFragment) :
    GridClusterManager<Marker, MarkerOptions>(fragment, fragment.requireContext()) {

    private val renderer = AmapClusterRenderer(fragment.requireContext(), fragment.map, this)

    init {
        // The map's marker taps come here; a tap on a marker's callout is the page's callouttap.
        AMapMarkerHandler(fragment).apply {
            // Marker taps on the map go to GridClusterManager's onMarkerClick.
            onMarkerClick = { this@ClusterManagerImpl.onMarkerClick(it) }
            // The page gets the map id and the tapped marker's id, read by getMarkerId for AMap,
            // through the map's applet host.
            onInfoWindowClick = {
                PageSubscribeMapEventNotifier.notifyCalloutTap(
                    fragment.getMapHost(), fragment.mapParams.mapId, getMarkerId(MapProvider.AMAP, it)
                )
            }
        }.bindMapListeners()
    }

    /**
     * A function from a plug-in LatLng to its screen point, using the map's current projection.
     */
    override fun projection() = fragment.map.projection.let { projection ->
        { p: com.syvonix.mop.plugins.maps.map.model.LatLng -> projection.toScreenLocation(com.amap.api.maps.model.LatLng(p.latitude, p.longitude)) }
    }

    /**
     * Null when MarkerHelper adds no marker for the item.
     */
    override fun addItemMarker(item: MyClusterItem): Marker? = MarkerHelper.addMarker(fragment, item.model)

    override fun addClusterMarker(cluster: Cluster<MyClusterItem>): Marker = fragment.map.addMarker(renderer.clusterMarkerOptions(cluster))

    override fun removeMarker(marker: Marker) = marker.remove()

    /**
     * Removes the marker-tap and callout-tap listeners and the info window adapter from the map,
     * so taps no longer reach this manager.
     */
    override fun unbindMap() {
        fragment.map?.apply {
            setOnMarkerClickListener(null)
            setOnInfoWindowClickListener(null)
            setInfoWindowAdapter(null)
        }
    }
}
