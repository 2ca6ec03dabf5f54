package com.syvonix.mop.plugins.maps.map.model

/** A circle overlay: centre, radius in metres, colours as "#RRGGBB[AA]" strings. */
data class Circle(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radius: Double = 0.0,
    val color: String? = null,
    val fillColor: String? = null,
    val strokeWidth: Float? = null,
    val zIndex: Float? = null,
    val level: String? = null
)
