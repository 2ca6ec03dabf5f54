package com.syvonix.lib.applet.sdk.map.model

/** The custom callouts of one native map's markers, as updateNativeMapMarkers gives them. */
data class MapMarkersCustomCallout(
    val mapId: String = "",
    val customCallout: List<CustomCalloutCoverParams>? = null
)
