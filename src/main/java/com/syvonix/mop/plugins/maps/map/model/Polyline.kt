package com.syvonix.mop.plugins.maps.map.model

/** A line overlay: one colour or one per segment, optionally dotted or with direction arrows. */
data class Polyline(
    val points: List<LatLng>? = null,
    val color: String? = null,
    val colorList: List<String>? = null,
    val width: Float? = null,
    val dottedLine: Boolean = false,
    val arrowLine: Boolean = false,
    val arrowIconPath: String? = null,
    val zIndex: Float? = null,
    val level: String? = null
)
