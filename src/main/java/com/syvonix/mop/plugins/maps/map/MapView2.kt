package com.syvonix.mop.plugins.maps.map

import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.model.MapParams

/** A native map of one provider (its fragment), as the map manager and the map tasks see it. */
interface MapView2 {
    val mapParams: MapParams

    /** Whether the provider's map has loaded; tasks on a map that has not are refused. */
    val isMapReady: Boolean

    /** The page's custom callouts of this map's markers. */
    var customCallouts: List<CustomCalloutCoverParams>?

    fun updateMap(params: MapParams)

    fun updateCustomCallouts(list: List<CustomCalloutCoverParams>)
}
