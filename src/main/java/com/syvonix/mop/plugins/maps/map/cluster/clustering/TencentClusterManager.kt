package com.syvonix.mop.plugins.maps.map.cluster.clustering

import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.renderer.TencentClusterRenderer
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.marker.TencentMarkerHandler
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

/**
 * The Tencent map's clustering ([GridClusterManager], the AMap map's rule); cluster markers are
 * drawn by [TencentClusterRenderer], and the map's marker taps come through [TencentMarkerHandler],
 * which also draws the callouts.
 */
internal class TencentClusterManager(private val fragment: TencentMapFragment) :
    GridClusterManager<Marker, MarkerOptions>(fragment, fragment.requireContext()) {

    private val renderer = TencentClusterRenderer(fragment.requireContext(), fragment.map, this)

    init {
        // The map's marker taps come here; a tap on a marker's callout is the page's callouttap.
        TencentMarkerHandler(fragment).apply {
            onMarkerClick = { this@TencentClusterManager.onMarkerClick(it) }
            onInfoWindowClick = {
                PageSubscribeMapEventNotifier.notifyCalloutTap(
                    fragment.getMapHost(), fragment.mapParams.mapId, getMarkerId(MapProvider.TENCENT, it)
                )
            }
        }.bindMapListeners()
    }

    override fun projection() = fragment.map.projection.let { projection ->
        { p: com.syvonix.mop.plugins.maps.map.model.LatLng -> projection.toScreenLocation(com.tencent.tencentmap.mapsdk.maps.model.LatLng(p.latitude, p.longitude)) }
    }

    override fun addItemMarker(item: MyClusterItem): Marker? = createMarker(fragment, item.model)

    override fun addClusterMarker(cluster: Cluster<MyClusterItem>): Marker = fragment.map.addMarker(renderer.clusterMarkerOptions(cluster))

    override fun removeMarker(marker: Marker) = marker.remove()

    override fun unbindMap() {
        fragment.map?.apply {
            setOnMarkerClickListener(null)
            setOnInfoWindowClickListener(null)
            setInfoWindowAdapter(null)
        }
    }
}
