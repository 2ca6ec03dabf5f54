/*
 * Built around one location, it selects the marker at that location's latitude and longitude on
 * whatever map fragment it is later applied to.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.location.model.LocationInfo

internal class PoiAddAction(private val info: LocationInfo) : (MapFragment<*>) -> Unit {

    override fun invoke(p1: MapFragment<*>) {
        p1.selectMarker(info.latitude, info.longitude)
    }

}
