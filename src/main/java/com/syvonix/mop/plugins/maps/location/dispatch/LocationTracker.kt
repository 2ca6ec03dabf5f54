/*
 * Runs one-shot location requests for a Host. Each startTracking call creates a single-update
 * client through LocationUtils, keeps it in a list until it reports a result or a failure, and
 * relays the callbacks to the caller. When the host is an AppHost, location usage is flagged under
 * this tracker's key on start and cleared on completion or on stopTracking. stopTracking destroys
 * every pending client.
 */
package com.syvonix.mop.plugins.maps.location.dispatch

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.location.LocationUtils

class LocationTracker(private val host: Host) {

    private val locationClients: MutableList<ILocationClient> by lazy { mutableListOf<ILocationClient>() }
    /**
     * Every request from this tracker shares this single key with the host.
     */
    private val usageKey: Int = hashCode()

    fun startTracking(highAccuracy: Boolean, type: CoordType, callback: LocationCallback) {
        // The callback captures this variable so it can remove its own client from the list. A
        // callback fired inside the client's constructor still sees null here.
        var tracker: ILocationClient? = null
        // The client is created with singleUpdate=true and needAddress=false.
        tracker = LocationUtils.createLocationClient(host.activity, true, false, highAccuracy,
                type, object : LocationCallback {
            override fun onStartLocation() {
                callback.onStartLocation()
                if (host is AppHost) host.notifyUsingLocation(usageKey)
            }

            override fun onFailure(msg: String) {
                locationClients.remove(tracker)
                callback.onFailure(msg)
                if (host is AppHost) host.cancelUsing(usageKey)
            }

            override fun onLocationResult(location: Location) {
                locationClients.remove(tracker)
                callback.onLocationResult(location)
                if (host is AppHost) host.cancelUsing(usageKey)
            }
        })
        // The client is added before it starts, so a later result or failure can remove it.
        locationClients.add(tracker!!)
        tracker.startLocation()
    }

    fun stopTracking() {
        // Clients that already finished were removed by their callbacks, so only pending ones are
        // destroyed here.
        locationClients.forEach { it.destroy() }
        locationClients.clear()
        if (host is AppHost) host.cancelUsing(usageKey)
    }
}
