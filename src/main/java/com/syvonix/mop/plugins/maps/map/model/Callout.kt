package com.syvonix.mop.plugins.maps.map.model

/** The text bubble above a marker; display "ALWAYS" keeps it open, "BYCLICK" opens it on a tap. */
data class Callout(
    val content: String? = null,
    val color: String? = null,
    val fontSize: Number? = null,
    val textAlign: String? = null,
    val bgColor: String? = null,
    val borderWidth: Float = 0f,
    val borderColor: String? = null,
    val borderRadius: Float = 0f,
    val padding: Number? = null,
    val display: String? = null,
    val anchorX: Float = 0f,
    val anchorY: Float = 0f
)
