package com.syvonix.lib.applet.sdk.location

import com.syvonix.lib.applet.sdk.location.model.Location

/** Told when a location request starts, fails (with or without a message) or has a fix. */
interface LocationCallback {
    fun onStartLocation()

    fun onFailure(message: String? = null)

    fun onLocationResult(location: Location)
}
