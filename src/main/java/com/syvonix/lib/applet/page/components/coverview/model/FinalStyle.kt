package com.syvonix.lib.applet.page.components.coverview.model

/** Where an animated cover ends: offsets and position in dp, rotation in degrees, opacity and scale. */
class FinalStyle(
    val left: Double? = null,
    val top: Double? = null,
    val offsetLeft: Double? = null,
    val offsetTop: Double? = null,
    val rotate: Double? = null,
    val opacity: Double? = null,
    val scaleX: Double? = null,
    val scaleY: Double? = null
)
