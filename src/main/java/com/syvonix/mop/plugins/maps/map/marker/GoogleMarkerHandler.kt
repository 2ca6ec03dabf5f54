/*
 * Connects a Google map to BaseMarkerManager. Marker clicks and info window clicks go to the base
 * handlers. Each info window is drawn by CalloutViewFactory from the model that getMarker resolves
 * for MapProvider.GOOGLE. The inner creator adds a marker from the options alone when there is no
 * existing model, otherwise through createMarker. It reports each marker to onMarkerCreated before
 * returning it.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.view.View
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.model.Marker as MarkerModel
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarker
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

internal class GoogleMarkerHandler(
    private val mapView: GoogleMapFragment
) : BaseMarkerManager<Marker, MarkerOptions>() {

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    override fun bindMapListeners() {
        mapView.googleMap.let { map ->
            map.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker) {
                    this@GoogleMarkerHandler.handleInfoWindowClick(marker)
                }
            })
            map.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker): Boolean {
                    // Google Maps treats a true result as consuming the click, which skips its
                    // default camera move and info window; handleMarkerClick makes that choice.
                    return this@GoogleMarkerHandler.handleMarkerClick(marker)
                }
            })
            map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                // Unlike the AMap handler, there is no empty-view branch here: every marker goes
                // through getMarker, and either !! throws if no model or view comes back.
                override fun getInfoWindow(marker: Marker): View {
                    val ctx = mapView.context

                    return CalloutViewFactory.createInfoWindow(
                        ctx, mapView.getMapHost(), mapView, getMarker(MapProvider.GOOGLE, marker)!!
                    )!!
                }

                // Google Maps consults this only when getInfoWindow returns null, which the method
                // above never does.
                override fun getInfoContents(marker: Marker): View? {
                    return null
                }

            })
        }
    }

    override fun createInserter(): BaseMarkerManager<Marker, MarkerOptions>.BaseMarkerCreator = GoogleMarkerCreator()

    inner class GoogleMarkerCreator : BaseMarkerManager<Marker, MarkerOptions>.BaseMarkerCreator() {
        override fun addMarker(markerOptions: MarkerOptions, oldMarker: MarkerModel?): Marker {
            val marker = if (oldMarker == null) {
                mapView.googleMap.addMarker(markerOptions)!!
            } else {
                createMarker(mapView, oldMarker, markerOptions)
            }
            super.onMarkerCreated(marker)
            return marker
        }
    }

}
