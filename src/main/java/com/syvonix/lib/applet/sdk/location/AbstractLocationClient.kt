/*
 * Shared state of the location clients: started is set by onStartLocation and cleared by
 * stopLocation. A client that must not run in the background is stopped on pause, and resume
 * restarts it.
 */
package com.syvonix.lib.applet.sdk.location

/**
 * Base of the location clients: the request's settings and callback, the start notice and the
 * coordinate conversion they share.
 */
abstract class AbstractLocationClient(
    protected val singleUpdate: Boolean,
    private val allowBackground: Boolean,
    protected val highAccuracy: Boolean,
    protected val coordType: CoordType?,
    protected val callback: LocationCallback
) : ILocationClient {

    private var started = false
    private var paused = false

    protected fun onStartLocation() {
        started = true
        callback.onStartLocation()
    }

    protected fun convertCoordinate(coordinate: Coordinate, from: CoordType, to: CoordType): Coordinate =
        coordinate.convertCoordinate(from, to)

    override fun stopLocation() {
        started = false
    }

    override fun pause() {
        // Pause stops the client only when it is running and may not run in the background.
        if (started && !allowBackground) {
            stopLocation()
            // Marks that pause stopped the client, so resume knows to restart it.
            paused = true
        }
    }

    override fun resume(): Boolean {
        // Returns false unless pause stopped the client; a client that was never paused, or was
        // stopped directly, stays stopped.
        if (!paused) return false
        paused = false
        startLocation()
        return true
    }

    override fun isStarted() = started

    override fun getAllowBackground() = allowBackground

    override fun destroy() {
        stopLocation()
    }
}
