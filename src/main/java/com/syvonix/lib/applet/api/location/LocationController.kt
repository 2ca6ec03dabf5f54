/*
 * Runs at most one location client per controller for an activity and forwards its start, result
 * and failure events to the caller's callback. When the activity is a FinAppHomeActivity, the code
 * tells its app host when location use starts and ends, using this controller's token. Each start,
 * stop or stopLocation call first goes through releaseClient. resume and pause act only on the
 * current client and never create one. Background sessions also start the foreground service, and
 * releaseClient stops it again.
 */
package com.syvonix.lib.applet.api.location

import android.app.Activity
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

class LocationController {
    /**
     * Null when no session exists; each start replaces it and releaseClient clears it.
     */
    private var client: ILocationClient? = null
    /**
     * The identity hash of this controller, passed to the app host so that its notifyUsingLocation
     * and cancelUsing calls refer to this instance.
     */
    private val token = hashCode()
    /**
     * Only startBackgroundLocation sets this to true and every release clears it, so a
     * startLocation session leaves it false.
     */
    private var locationEnabled = false

    /**
     * Destroys the current client, withdraws the host usage notice and stops the foreground
     * service if that client allowed background use. With no client it only resets the flag.
     */
    private fun releaseClient(activity: Activity) {
        locationEnabled = false
        client?.also {
            it.destroy()
            val homeActivity = activity as? FinAppHomeActivity
            homeActivity?.getAppHost()?.also { appHost ->
                appHost.cancelUsing(token)
            }
            if (it.getAllowBackground()) {
                FinAppLocationForegroundService.stop(activity)
            }
        }
        client = null
    }

    fun startLocation(
        provider: String,
        activity: Activity,
        coordType: CoordType,
        callback: LocationCallback
    ) {
        // Releasing first keeps at most one client alive, so a second start replaces the first
        // one.
        releaseClient(activity)
        // Wraps the caller's callback so the host hears that location is in use only after the
        // client reports that it started.
        val internal = object : LocationCallback {
            override fun onStartLocation() {
                val homeActivity = activity as? FinAppHomeActivity
                homeActivity?.getAppHost()?.also { appHost ->
                    appHost.notifyUsingLocation(token)
                }
                callback.onStartLocation()
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }

            override fun onFailure(error: String) {
                callback.onFailure(error)
            }

        }
        // The string "mapSdk" selects the utils-based factory; any other provider string goes to
        // createLocationClient.
        client = if (provider == "mapSdk") {
            createLocationClientViaUtils(
                activity,
                false,
                false,
                true,
                coordType,
                internal
            )
        } else {
            createLocationClient(
                activity,
                false,
                false,
                true,
                coordType,
                internal
            )
        }
        // If the factory returned null, nothing starts and no callback fires.
        client?.startLocation()
    }

    fun resume(activity: Activity) {
        client?.also { client ->
            if (client.resume()) {
                val homeActivity = activity as? FinAppHomeActivity
                homeActivity?.getAppHost()?.also { appHost ->
                    appHost.notifyUsingLocation(token)
                }
            }
            // A running client that allows background use also restarts the foreground service on
            // resume.
            if (client.getAllowBackground() && client.isStarted()) {
                val homeActivity = activity as? FinAppHomeActivity
                homeActivity?.getAppHost()?.also { appHost ->
                    appHost.notifyUsingLocation(token)
                }
                FinAppLocationForegroundService.start(activity)
            }
        }
    }

    fun pause(activity: Activity) {
        client?.also {
            // The client is kept, so resume can continue it later; only a release discards it.
            it.pause()
            val homeActivity = activity as? FinAppHomeActivity
            homeActivity?.getAppHost()?.also { appHost ->
                appHost.cancelUsing(token)
            }
        }
    }

    fun isLocationEnabled() = locationEnabled

    fun stopLocation(activity: Activity, callback: ICallback?) {
        // Without a client the callback gets the failure message; with one, the release happens
        // before onSuccess(null).
        if (client != null) {
            releaseClient(activity)
            callback?.onSuccess(null)
        } else {
            callback?.fail("location update not enabled")
        }
    }

    fun stop(activity: Activity) {
        releaseClient(activity)
    }

    fun startBackgroundLocation(
        provider: String,
        activity: Activity,
        coordType: CoordType,
        callback: LocationCallback
    ) {
        releaseClient(activity)
        // This is set after releaseClient, because releaseClient resets the flag.
        locationEnabled = true
        val internal = object : LocationCallback {
            override fun onStartLocation() {
                val homeActivity = activity as? FinAppHomeActivity
                homeActivity?.getAppHost()?.also { appHost ->
                    appHost.notifyUsingLocation(token)
                }
                callback.onStartLocation()
                // The foreground service starts only once the client reports that it started, not
                // when startLocation is called.
                FinAppLocationForegroundService.start(activity)
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }

            override fun onFailure(error: String) {
                callback.onFailure(error)
            }

        }
        // The provider choice matches startLocation; these factory calls differ only in the second
        // boolean.
        client = if (provider == "mapSdk") {
            createLocationClientViaUtils(
                activity,
                false,
                true,
                true,
                coordType,
                internal
            )
        } else {
            createLocationClient(
                activity,
                false,
                true,
                true,
                coordType,
                internal
            )
        }
        client?.startLocation()
    }
}
