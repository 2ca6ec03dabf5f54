/*
 * Connects an AMap map to the shared marker logic in BaseMarkerManager. It binds the map's marker
 * click, info window click and info window adapter callbacks to the base handlers, and supplies an
 * inner creator that places markers. The adapter builds each info window with CalloutViewFactory,
 * using the model that getMarker resolves for MapProvider.AMAP. The creator reports each new
 * marker to onMarkerCreated before returning it.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory
import com.syvonix.mop.plugins.maps.map.marker2.MarkerHelper
import com.syvonix.mop.plugins.maps.map.model.Marker as MarkerModel
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarker

internal class AMapMarkerHandler(
    private val mapView: AMapFragment
) : BaseMarkerManager<Marker, MarkerOptions>() {

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    override fun bindMapListeners() {
        this.mapView.map.let {
            it.setOnInfoWindowClickListener(object : AMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker) {
                    this@AMapMarkerHandler.handleInfoWindowClick(marker)
                }
            })
            it.setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker): Boolean {
                    // The Boolean from handleMarkerClick goes straight back to the SDK as the
                    // click result, so the base class decides whether the click is consumed.
                    return this@AMapMarkerHandler.handleMarkerClick(marker)
                }
            })
            it.setInfoWindowAdapter(object : AMap.InfoWindowAdapter {

                override fun getInfoWindow(marker: Marker): View {
                    val ctx = mapView.requireContext()

                    // Markers without attached data get an empty info window
                    if (marker.`object` == null) {
                        return android.view.View(ctx)
                    } else {
                        // Both !! operators throw if getMarker finds no model or the factory
                        // returns no view, so this branch never gives the SDK a null.
                        return CalloutViewFactory.createInfoWindow(
                            ctx, mapView.getMapHost(), mapView, getMarker(MapProvider.AMAP, marker)!!
                        )!!
                    }
                }

                // getInfoWindow above always returns a view, so this contents fallback just
                // returns null.
                override fun getInfoContents(marker: Marker): View? {
                    return null
                }
            })
        }
    }

    override fun createInserter(): BaseMarkerManager<Marker, MarkerOptions>.BaseMarkerCreator = AMapMarkerCreator()

    inner class AMapMarkerCreator : BaseMarkerManager<Marker, MarkerOptions>.BaseMarkerCreator() {
        override fun addMarker(markerOptions: MarkerOptions, oldMarker: MarkerModel?): Marker {
            // A null oldMarker means a fresh marker built from the options alone; otherwise
            // MarkerHelper receives the existing model together with the options.
            val marker = if (oldMarker == null) {
                mapView.map.addMarker(markerOptions)
            } else {
                MarkerHelper.addMarker(mapView, oldMarker, markerOptions)
            }
            super.onMarkerCreated(marker)
            return marker
        }
    }

}
