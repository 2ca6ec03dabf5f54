/*
 * Connects a Tencent map to BaseMarkerManager in the same shape as the other provider handlers.
 * Marker clicks and info window clicks go to the base handlers. Info windows are built by
 * CalloutViewFactory from the model that getMarker resolves for MapProvider.TENCENT. An inner
 * creator adds markers and reports each one to onMarkerCreated before returning it. The info
 * window context comes from requireContext, so building a window needs the fragment to be
 * attached.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.view.View
import com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.model.Marker as MarkerModel
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarker
import com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

internal class TencentMarkerHandler(
    private val mapView: TencentMapFragment
) : BaseMarkerManager<Marker, MarkerOptions>() {

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    override fun bindMapListeners() {
        this.mapView.map.let {
            it.setOnInfoWindowClickListener(object : TencentMap.OnInfoWindowClickListener {
                // The click-position callback is left empty, so only the marker-based callback
                // below reaches handleInfoWindowClick.
                override fun onInfoWindowClickLocation(width: Int, height: Int, x: Int, y: Int) {}

                override fun onInfoWindowClick(marker: Marker) {
                    this@TencentMarkerHandler.handleInfoWindowClick(marker)
                }
            })
            it.setOnMarkerClickListener(object : TencentMap.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker): Boolean {
                    return this@TencentMarkerHandler.handleMarkerClick(marker)
                }
            })
            it.setInfoWindowAdapter(object : TencentMap.InfoWindowAdapter {
                override fun getInfoWindow(marker: Marker): View {
                    val ctx = mapView.requireContext()
                    // Every marker is looked up through getMarker with no null-object check, and
                    // either !! throws when no model or view comes back.
                    return CalloutViewFactory.createInfoWindow(
                        ctx, mapView.getMapHost(), mapView,
                        getMarker(MapProvider.TENCENT, marker)!!
                    )!!
                }

                override fun getInfoContents(marker: Marker): View? = null

            })
        }
    }

    override fun createInserter(): BaseMarkerManager<Marker, MarkerOptions>.BaseMarkerCreator = TencentMarkerCreator()

    inner class TencentMarkerCreator : BaseMarkerManager<Marker, MarkerOptions>.BaseMarkerCreator() {
        override fun addMarker(markerOptions: MarkerOptions, oldMarker: MarkerModel?): Marker {
            // Without an existing model, the SDK builds the marker from the options alone; with
            // one, createMarker receives both.
            val mark = if (oldMarker == null) {
                mapView.map.addMarker(markerOptions)
            } else {
                createMarker(mapView, oldMarker, markerOptions)
            }
            super.onMarkerCreated(mark)
            return mark
        }
    }
}
