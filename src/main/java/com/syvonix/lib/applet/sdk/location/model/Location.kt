package com.syvonix.lib.applet.sdk.location.model

/** One location fix as handed to the applet: its coordinate system's name and the fix's values. */
data class Location(
    val coordType: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double,
    val speed: Float,
    val verticalAccuracy: Double,
    val horizontalAccuracy: Double
)
