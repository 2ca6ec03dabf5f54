/*
 * Wraps the fused location provider behind the shared location-client contract. The constructor
 * builds one LocationRequest and one update callback. startLocation either answers from the cached
 * last location or subscribes to updates. Every fix then goes through deliverLocation, which
 * zero-fills missing fields, converts from WGS-84 to the requested coordinate type and hands the
 * result to the shared callback. A single update also arms a five-second timer beside the
 * subscription. destroy drops the client, after which every client call is skipped through the
 * null-safe calls.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.util.Locale

class GoogleLocationClient(
    context: Context,
    singleUpdate: Boolean,
    highAccuracy: Boolean,
    lowPower: Boolean,
    type: CoordType,
    callback: com.syvonix.lib.applet.sdk.location.LocationCallback
) : AbstractLocationClient(singleUpdate, highAccuracy, lowPower, type, callback) {

    companion object {
        private const val TAG = "GoogleLocationClient"
        /**
         * Milliseconds a single-update request waits for a fresh fix before timeoutRunnable falls
         * back to the last known location.
         */
        private const val SINGLE_TIMEOUT_TIME = 5 * 1000L

        private const val NORMAL_INTERVAL = 1 * 1000L
        private const val LOW_INTERVAL = 2 * 1000L
    }

    /**
     * Nullable so destroy can release it; every use goes through ?. and becomes a no-op
     * afterwards.
     */
    private var client: FusedLocationProviderClient?
    private val request: LocationRequest
    private val locationCallback: com.google.android.gms.location.LocationCallback

    private val handler = Handler()
    /**
     * Runs only if no fix arrived in time: it removes the subscription first so a later result is
     * no longer delivered, then tries the cached last location, whose absence or failure becomes
     * onFailure for single updates.
     */
    private val timeoutRunnable = Runnable {
        stopLocation()
        queryLastLocation()
    }

    init {
        client = LocationServices.getFusedLocationProviderClient(context.applicationContext)

        val request = LocationRequest.create()
        // Traced cases: lowPower and singleUpdate both true give high accuracy every 2000 ms;
        // singleUpdate false gives high accuracy every 1000 ms; singleUpdate true with lowPower
        // false gives balanced power every 1000 ms.
        if (lowPower || !singleUpdate) {
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            request.setInterval(if (singleUpdate) LOW_INTERVAL else NORMAL_INTERVAL)
        } else {
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            request.setInterval(NORMAL_INTERVAL)
        }
        request.setFastestInterval(NORMAL_INTERVAL)
        this.request = request

        locationCallback = object : com.google.android.gms.location.LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Stopping before reporting removes the subscription and the pending timeout, so a
                // single-update request ends on its first result.
                if (singleUpdate) {
                    stopLocation()
                }
                if (result.lastLocation != null) {
                    reportLocation(result.lastLocation!!)
                } else {
                    // A result without a location falls back to the last known location instead of failing.
                    queryLastLocation()
                }
            }
        }
    }

    private fun deliverLocation(location: Location) {
        FLog.d(
            TAG,
            "locationResult: provider:${location.provider}" +
                ", latitude:${location.latitude}" +
                ", longitude:${location.longitude}" +
                ", accuracy:${location.accuracy}" +
                ", altitude:${location.altitude}" +
                ", speed:${location.speed}" +
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ", verticalAccuracyMeters:${location.verticalAccuracyMeters}"
                } else {
                    ""
                }
        )
        // Each optional field falls back to zero when the fix does not carry it, e.g. a fix
        // without altitude reports altitude 0.0.
        val accuracy = if (location.hasAccuracy()) {
            location.accuracy
        } else {
            0f
        }
        val altitude = if (location.hasAltitude()) {
            location.altitude
        } else {
            0.0
        }
        val speed = if (location.hasSpeed()) {
            location.speed
        } else {
            0f
        }
        // Vertical accuracy is read only from API 26 (O) on; older devices report 0.0.
        val verticalAccuracyMeters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            location.verticalAccuracyMeters.toDouble()
        } else {
            0.0
        }

        // Fused fixes are treated as WGS-84 and converted when coordType is set, labelled with its
        // lowercased name (GCJ02 gives "gcj02"); a null coordType keeps the coordinate and labels
        // it "wgs84".
        var coordinate = Coordinate(location.latitude, location.longitude)
        coordType?.let {
            coordinate = convertCoordinate(coordinate, CoordType.WGS84, it)
        }
        callback.onLocationResult(
            com.syvonix.lib.applet.sdk.location.model.Location(
                type = coordType?.run { name?.lowercase(Locale.getDefault()) } ?: "wgs84",
                latitude = coordinate.latitude,
                longitude = coordinate.longitude,
                accuracy = accuracy.toDouble(),
                altitude = altitude,
                speed = speed.toDouble(),
                verticalAccuracy = verticalAccuracyMeters,
                horizontalAccuracy = accuracy.toDouble()
            )
        )
    }

    override fun destroy() {
        super.destroy()
        client = null
    }

    @SuppressLint("MissingPermission")
    override fun startLocation() {
        onStartLocation()
        // A single low-accuracy request first tries the cached last location, and only when that
        // is null does it subscribe to updates and arm the timeout.
        if (singleUpdate && !highAccuracy) {
            client?.lastLocation?.addOnSuccessListener(object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    if (location != null) {
                        stopLocation()
                        reportLocation(location)
                    } else {
                        client?.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
                        handler.postDelayed(timeoutRunnable, SINGLE_TIMEOUT_TIME)
                    }
                }
            })
        } else {
            // Continuous requests have no timeout and run until stopLocation; a single
            // high-accuracy request gets the same five-second fallback as the cached path.
            client?.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            if (singleUpdate) {
                handler.postDelayed(timeoutRunnable, SINGLE_TIMEOUT_TIME)
            }
        }
    }

    /**
     * Removes both the subscription and any pending timeout, so whichever path ends a single
     * request also cancels the other.
     */
    override fun stopLocation() {
        super.stopLocation()
        client?.removeLocationUpdates(locationCallback)
        handler.removeCallbacks(timeoutRunnable)
    }

    private fun reportLocation(location: Location) {
        deliverLocation(location)
    }

    @SuppressLint("MissingPermission")
    private fun requestLastLocation() {
        // Failures reach the callback only for single updates; in continuous mode a missing or
        // failed last location is only logged and the subscription keeps delivering.
        client?.lastLocation
            ?.addOnSuccessListener(object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    if (location != null) {
                        reportLocation(location)
                    } else {
                        FLog.d(TAG, "located failure! location is null")
                        if (singleUpdate) {
                            callback.onFailure("located failure! location is null")
                        }
                    }
                }
            })
            ?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    "located failure! exception:${e.message}".also {
                        FLog.d(TAG, it)
                        if (singleUpdate) {
                            callback.onFailure(it)
                        }
                    }
                }
            })
    }

    private fun queryLastLocation() {
        requestLastLocation()
    }
}
