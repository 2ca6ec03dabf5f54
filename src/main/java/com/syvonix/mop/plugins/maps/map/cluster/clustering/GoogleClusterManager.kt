package com.syvonix.mop.plugins.maps.map.cluster.clustering

import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.cluster.renderer.GoogleClusterRenderer
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.marker.GoogleMarkerHandler
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId

/**
 * The Google map's clustering ([GridClusterManager], the AMap map's rule); cluster markers are
 * drawn by [GoogleClusterRenderer], and the map's marker taps come through [GoogleMarkerHandler],
 * which also draws the callouts.
 */
internal class GoogleClusterManager(private val fragment: GoogleMapFragment) :
    GridClusterManager<Marker, MarkerOptions>(fragment, fragment.requireContext()) {

    private val renderer = GoogleClusterRenderer(fragment.requireContext(), fragment.map, this)

    init {
        // The map's marker taps come here; a tap on a marker's callout is the page's callouttap.
        GoogleMarkerHandler(fragment).apply {
            onMarkerClick = { this@GoogleClusterManager.onMarkerClick(it) }
            onInfoWindowClick = {
                PageSubscribeMapEventNotifier.notifyCalloutTap(
                    fragment.getMapHost(), fragment.mapParams.mapId, getMarkerId(MapProvider.GOOGLE, it)
                )
            }
        }.bindMapListeners()
    }

    override fun projection() = fragment.map.projection.let { projection ->
        { p: com.syvonix.mop.plugins.maps.map.model.LatLng -> projection.toScreenLocation(com.google.android.gms.maps.model.LatLng(p.latitude, p.longitude)) }
    }

    override fun addItemMarker(item: MyClusterItem): Marker = createMarker(fragment, item.model)

    override fun addClusterMarker(cluster: Cluster<MyClusterItem>): Marker = fragment.map.addMarker(renderer.clusterMarkerOptions(cluster))!!

    override fun removeMarker(marker: Marker) = marker.remove()

    override fun unbindMap() {
        fragment.map.apply {
            setOnMarkerClickListener(null)
            setOnInfoWindowClickListener(null)
            setInfoWindowAdapter(null)
        }
    }
}
