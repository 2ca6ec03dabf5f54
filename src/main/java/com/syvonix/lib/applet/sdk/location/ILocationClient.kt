package com.syvonix.lib.applet.sdk.location

/** A location client of one provider: started, stopped and released by its owner. */
interface ILocationClient {
    fun startLocation()

    fun stopLocation()

    fun destroy()

    /** Stops the updates while the applet is away, unless they are allowed in the background. */
    fun pause()

    /** Starts the updates a pause stopped again; true when it did. */
    fun resume(): Boolean

    fun isStarted(): Boolean

    fun getAllowBackground(): Boolean
}
