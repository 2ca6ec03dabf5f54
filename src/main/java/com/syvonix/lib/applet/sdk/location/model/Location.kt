package com.syvonix.lib.applet.sdk.location.model

/** One location fix as handed to the applet: its coordinate system's name ([type]) and the fix's values. */
class Location(
    type: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double,
    val speed: Double,
    val verticalAccuracy: Double,
    val horizontalAccuracy: Double
) {
    val coordType: String = type
}
