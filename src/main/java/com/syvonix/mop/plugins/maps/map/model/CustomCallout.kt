package com.syvonix.mop.plugins.maps.map.model

/** A callout that the page draws itself (a cover view); the map only places it. */
data class CustomCallout(
    val display: String? = null,
    val anchorX: Float = 0f,
    val anchorY: Float = 0f
)
