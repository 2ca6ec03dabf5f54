package com.syvonix.mop.plugins.maps.map.model

/** A filled polygon overlay. */
data class Polygon(
    val points: List<LatLng>? = null,
    val strokeWidth: Float? = null,
    val strokeColor: String? = null,
    val fillColor: String? = null,
    val zIndex: Float? = null,
    val level: String? = null
)
