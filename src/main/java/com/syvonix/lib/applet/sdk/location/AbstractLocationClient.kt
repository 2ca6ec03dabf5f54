package com.syvonix.lib.applet.sdk.location

/**
 * Base of the location clients: the request's settings and callback, the start notice and the
 * coordinate conversion they share.
 */
abstract class AbstractLocationClient(
    protected val singleUpdate: Boolean,
    protected val allowCache: Boolean,
    protected val highAccuracy: Boolean,
    protected val coordType: CoordType?,
    protected val callback: LocationCallback
) : ILocationClient {

    protected fun onStartLocation() {
        callback.onStartLocation()
    }

    protected fun convertCoordinate(coordinate: Coordinate, from: CoordType, to: CoordType): Coordinate =
        coordinate.convertCoordinate(from, to)

    override fun stopLocation() {
    }

    override fun destroy() {
        stopLocation()
    }
}
