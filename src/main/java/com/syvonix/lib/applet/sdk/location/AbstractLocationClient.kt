package com.syvonix.lib.applet.sdk.location

/**
 * Base of the location clients: the request's settings and callback, and the start notice that is
 * sent once per run.
 */
abstract class AbstractLocationClient(
    protected val singleUpdate: Boolean,
    protected val allowCache: Boolean,
    protected val highAccuracy: Boolean,
    protected val coordType: CoordType?,
    protected val callback: LocationCallback
) : ILocationClient {

    private var started = false

    protected fun onStartLocation() {
        if (!started) {
            started = true
            callback.onStartLocation()
        }
    }

    protected fun convertCoordinate(coordinate: Coordinate, from: CoordType, to: CoordType): Coordinate =
        coordinate.convertCoordinate(from, to)

    override fun stopLocation() {
        started = false
    }

    override fun destroy() {
        stopLocation()
    }
}
