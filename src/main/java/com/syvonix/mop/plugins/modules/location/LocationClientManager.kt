/*
 * Runs one-shot location requests for a host, each on its own LocationClient in single-update,
 * no-cache mode, and tells an AppHost when location is in use. A request's client stays in
 * locationClients until it reports a result or failure. It then removes itself and the in-use mark
 * is cancelled, while destroyAll destroys any still pending. Every request marks use under the
 * same ownerId.
 */
package com.syvonix.mop.plugins.modules.location

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

internal class LocationClientManager(private val host: Host) {

    private val locationClients by lazy { mutableListOf<LocationClient>() }

    /**
     * The manager's own hash code, shared by all of its requests when notifying or cancelling use
     * on the AppHost.
     */
    private val ownerId = hashCode()

    private fun cancelUsingLocation() {
        if (host is AppHost) {
            host.cancelUsing(ownerId)
        }
    }

    private fun notifyUsingLocation() {
        if (host is AppHost) {
            host.notifyUsingLocation(ownerId)
        }
    }

    fun requestLocation(highAccuracy: Boolean, coordType: CoordType, callback: LocationCallback) {
        // Declared before construction so the callback can refer to its own client. The callback
        // fires only from startLocation or later, after client has been assigned.
        var client: LocationClient? = null
        client = LocationClient(host.activity, true, false, highAccuracy, coordType, object : LocationCallback {
            override fun onStartLocation() {
                callback.onStartLocation()
                notifyUsingLocation()
            }

            override fun onFailure(message: String?) {
                client?.let { locationClients.remove(it) }
                callback.onFailure(message)
                cancelUsingLocation()
            }

            override fun onLocationResult(location: Location) {
                client?.let { locationClients.remove(it) }
                callback.onLocationResult(location)
                cancelUsingLocation()
            }
        })
        locationClients.add(client)
        client.startLocation()
    }

    /**
     * Destroys pending clients without delivering their callbacks, then clears the in-use mark.
     */
    fun destroyAll() {
        locationClients.forEach {
            it.destroy()
        }
        locationClients.clear()
        cancelUsingLocation()
    }
}
