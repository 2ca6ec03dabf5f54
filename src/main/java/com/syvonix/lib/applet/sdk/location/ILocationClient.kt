package com.syvonix.lib.applet.sdk.location

/** A location client of one provider: started, stopped and released by its owner. */
interface ILocationClient {
    fun startLocation()

    fun stopLocation()

    fun destroy()
}
