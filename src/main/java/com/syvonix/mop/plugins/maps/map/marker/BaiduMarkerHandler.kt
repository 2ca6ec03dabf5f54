/*
 * Connects a Baidu map to BaseMarkerManager. Removing a marker hides its info window before
 * removing the marker itself. Only marker clicks are forwarded to the base handler; no info window
 * click listener or adapter is bound. The inner creator adds a marker from the options alone, or
 * through createMarker when an existing model is given.
 */
package com.syvonix.mop.plugins.maps.map.marker

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.model.Marker as MarkerModel

internal class BaiduMarkerHandler(
    private val mapView: BaiduMapFragment
) : BaseMarkerManager<Marker, MarkerOptions>() {

    override fun removeMarker(marker: Marker) {
        marker.hideInfoWindow()
        marker.remove()
    }

    override fun bindMapListeners() {
        mapView.baiduMap.setOnMarkerClickListener(object : BaiduMap.OnMarkerClickListener {

            override fun onMarkerClick(marker: Marker): Boolean {
                return this@BaiduMarkerHandler.handleMarkerClick(marker)
            }

        })
    }

    override fun createInserter(): BaseMarkerManager<Marker, MarkerOptions>.BaseMarkerCreator = BaiduMarkerCreator()

    inner class BaiduMarkerCreator : BaseMarkerManager<Marker, MarkerOptions>.BaseMarkerCreator() {
        override fun addMarker(markerOptions: MarkerOptions, oldMarker: MarkerModel?): Marker {
            val marker = if (oldMarker == null) {
                // addOverlay returns a general overlay, so the value is cast to Marker only on
                // return, after onMarkerCreated has already received it.
                mapView.baiduMap.addOverlay(markerOptions)
            } else {
                createMarker(mapView, oldMarker, markerOptions)
            }
            this.onMarkerCreated(marker)
            return marker as Marker
        }
    }

}
