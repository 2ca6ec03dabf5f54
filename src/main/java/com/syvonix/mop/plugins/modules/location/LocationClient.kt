/*
 * Gets the device position through the platform LocationManager and reports it to the callback in
 * SDK form. It always listens to the network provider when the device has one, and also to GPS for
 * high-accuracy or continuous requests. Every fix passes through onLocationChanged, which keeps
 * the best fix so far in lastLocation by way of LocationQuality and decides whether to report and
 * stop. For single updates, a 25-second timeout posted on the handler reports lastLocation if no
 * fix ended the request first, or else the last known positions. stopLocation unregisters the
 * listener and cancels the timeout, which ends both paths.
 */
package com.syvonix.mop.plugins.modules.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Build
import android.os.Build.VERSION_CODES.O
import android.os.Bundle
import android.os.Handler

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.R

import java.util.Locale

/**
 * context is used for the system service and the failure tip string. singleUpdate, highAccuracy,
 * coordType and callback are read in the body as members inherited from AbstractLocationClient.
 */
class LocationClient(
        private val context: Context,
        singleUpdate: Boolean,
        allowCache: Boolean,
        highAccuracy: Boolean,
        coordType: CoordType?,
        callback: LocationCallback
) :
        AbstractLocationClient(singleUpdate, allowCache, highAccuracy, coordType, callback) {

    companion object {
        const val DEFAULT_INT = 0
    }

    /**
     * Best fix since startLocation reset it to null. It is replaced only when LocationQuality
     * rates a new fix better, and may be enriched in place with GPS altitude, speed and vertical
     * accuracy.
     */
    private var lastLocation: Location? = null

    /**
     * Resolved on first use. It is null when the context returns no LocationManager, and
     * startLocation then reports failure.
     */
    private val locationManager: LocationManager? by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * client.
     */
    private val handler = Handler()
    /**
     * Stops updates before reporting, so a fix arriving afterwards cannot deliver a second result.
     * It prefers the best collected fix and falls back to the providers' last known positions only
     * when no fix arrived.
     */
    private val timeoutRunnable = Runnable {
        stopLocation()
        val location = lastLocation
        if (location != null) {
            FLog.d("LocationClient", "定位超时，取最优结果返回")
            callback.onLocationResult(location.toSdkLocation())
            return@Runnable
        }
        FLog.d("LocationClient", "定位超时，从LastKnownLocation取结果")
        callbackLastKnownLocation(locationManager!!)
    }

    private val locationListener = object : LocationListener {

        override fun onLocationChanged(location: Location?) {
            FLog.d("LocationClient", "locationResult: provider:" + location?.provider + ", "
                    + "latitude:" + location?.latitude + ", "
                    + "longitude:" + location?.longitude + ", "
                    + "accuracy:" + location?.accuracy + ", "
                    + "altitude:" + location?.altitude + ", "
                    + "speed:" + location?.speed + ""
                    + if (Build.VERSION.SDK_INT >= O) ", verticalAccuracyMeters:" + location?.verticalAccuracyMeters else ""
            )
            // A null fix is logged and otherwise ignored.
            if (location != null) {
                val needUpdate = LocationQuality.isBetterLocation(location, lastLocation)
                if (needUpdate) {
                    lastLocation = location
                }
                //最优结果不是GPS定位时，用新的GPS定位的高度、速度和垂直精度信息进行增强
                if (location.provider == GPS_PROVIDER
                        && lastLocation!!.provider != GPS_PROVIDER) {
                    lastLocation!!.run {
                        if (location.hasAltitude()) {
                            altitude = location.altitude
                        }
                        if (location.hasSpeed()) {
                            speed = location.speed
                        }
                        if (Build.VERSION.SDK_INT >= O
                                && location.hasVerticalAccuracy()) {
                            verticalAccuracyMeters = location.verticalAccuracyMeters
                        }
                    }
                }
                // The current best is reported after every fix, even a rejected one, so the same
                // best fix may be delivered repeatedly.
                if (!singleUpdate) { //连续定位，不自动退出
                    callback.onLocationResult(lastLocation!!.toSdkLocation())
                    return
                }
                // Here network fixes only feed lastLocation, and the request ends on a GPS fix or
                // the timeout. Example: a GPS fix at 45 m keeps waiting, while one at 12 m stops
                // and reports lastLocation, which may be an earlier, more accurate fix rather than
                // this one.
                if (highAccuracy && locationManager!!.allProviders.contains(GPS_PROVIDER)) { //高精度模式定位，尝试GPS定位
                    if (location.provider == GPS_PROVIDER) { //只接收GPS定位成功的结果
                        //GPS精度小于30米时结束定位
                        if (location.hasAccuracy() && location.accuracy < 30) {
                            FLog.d("LocationClient", "onLocationChanged，高精度模式定位，GPS定位成功，终止定位")
                            stopLocation()
                            callback.onLocationResult(lastLocation!!.toSdkLocation())
                        }
                    }
                } else { //低精度模式定位，或设备不支持GPS定位
                    if (!highAccuracy) {
                        FLog.d("LocationClient", "onLocationChanged，非高精度模式定位，定位成功，终止定位")
                    } else {
                        FLog.d("LocationClient", "onLocationChanged，高精度模式定位，设备不支持GPS定位，网络定位成功，终止定位")
                    }
                    stopLocation()
                    callback.onLocationResult(location.toSdkLocation())
                }
            }
        }

        // Provider state changes are not acted on, so a single request whose providers go off
        // still ends through the timeout.
        override fun onProviderDisabled(provider: String?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    /**
     * 回调LastKnownLocation的值作为结果
     */
    @SuppressLint("MissingPermission")
    private fun callbackLastKnownLocation(locationManager: LocationManager) {
        // A lookup that throws, for example when a provider or permission is missing, counts as no
        // position instead of aborting the fallback.
        val networkLocation: Location? = try {
            locationManager.getLastKnownLocation(NETWORK_PROVIDER).also {
                FLog.d("LocationClient", "callbackLastKnownLocation networkLocation:$it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val gpsLocation: Location? = try {
            locationManager.getLastKnownLocation(GPS_PROVIDER).also {
                FLog.d("LocationClient", "callbackLastKnownLocation gpsLocation:$it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // The tip asking the user to turn on location services is sent only when both providers
        // are disabled. Otherwise the failure carries no message.
        if (networkLocation == null && gpsLocation == null) {
            FLog.d("LocationClient", "callbackLastKnownLocation failure!")
            if (!isLocationEnabled(locationManager)) {
                val tip = context.getString(R.string.fin_mop_plugins_open_location_service_tip)
                FLog.d("LocationClient", tip)
                callback.onFailure(tip)
            } else {
                callback.onFailure()
            }
            return
        }

        // With no network fix, the GPS fix is used. Otherwise isBetterLocation decides, and it
        // returns true when the GPS fix is null. Example: a network fix three minutes newer than
        // the GPS fix wins regardless of accuracy.
        val bastLocation = if (networkLocation == null) {
            gpsLocation!!
        } else {
            when (LocationQuality.isBetterLocation(networkLocation, gpsLocation)) {
                true -> networkLocation
                false -> gpsLocation!!
            }
        }
        FLog.d("LocationClient", "callbackLastKnownLocation bastLocation:$bastLocation")
        callback.onLocationResult(bastLocation.toSdkLocation())
    }

    /**
     * One enabled provider is enough.
     */
    private fun isLocationEnabled(locationManager: LocationManager): Boolean {
        return locationManager.isProviderEnabled(NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(GPS_PROVIDER)
    }

    /**
     * lastLocation is cleared so a best fix from an earlier run cannot win this one. allProviders
     * lists every provider the device knows, enabled or not, so a disabled network provider is
     * still registered. Network updates are asked for every 1000 ms with no minimum distance.
     */
    @SuppressLint("MissingPermission")
    override fun startLocation() {
        if (locationManager == null) {
            FLog.e("LocationClient", "location service is null!")
            callback.onFailure("location service is null!")
            return
        }
        lastLocation = null
        var enable: Boolean = locationManager!!.allProviders.run {
            if (contains(NETWORK_PROVIDER)) { //存在网络定位
                onStartLocation()
                locationManager!!.requestLocationUpdates(NETWORK_PROVIDER, 1000L, 0.0F, locationListener)
                return@run true
            }
            return@run false
        }
        // onStartLocation runs only once, from whichever provider is registered first. GPS polls
        // every 2000 ms for a single update and every 1000 ms for continuous updates. enable ends
        // up true if either provider was registered.
        if (highAccuracy || !singleUpdate) { //高精度模式定位或者连续定位，需要考虑使用GPS定位
            enable = locationManager!!.allProviders.run {
                if (contains(GPS_PROVIDER)) { //存在GPS定位
                    if (!enable) { //网络定位不可用
                        onStartLocation()
                    }
                    val interval = when (singleUpdate) {
                        true -> 2000L
                        false -> 1000L
                    }
                    locationManager!!.requestLocationUpdates(GPS_PROVIDER, interval, 0.0F, locationListener)
                    return@run true
                }
                return@run enable
            }
        }
        // Only single updates get the timeout, so continuous updates run until stopLocation. When
        // no provider exists, onStartLocation is never called before the failure.
        if (enable) { //只要有一种定位可用，单次定位时设置超时控制
            if (singleUpdate) {
                handler.postDelayed(timeoutRunnable, 1000 * 25L)
            }
        } else {
            callback.onFailure("all location providers not supported!")
        }
    }

    /**
     * Runs the base stop first, then unregisters the listener from every provider and drops any
     * pending timeout.
     */
    @SuppressLint("MissingPermission")
    override fun stopLocation() {
        super.stopLocation()
        locationManager?.removeUpdates(locationListener)
        handler.removeCallbacks(timeoutRunnable)
    }

    /**
     * Fields the fix lacks become 0. For example, a fix without altitude reports altitude 0.0.
     * Vertical accuracy is also 0 below Android O.
     */
    private fun Location.toSdkLocation(): com.syvonix.lib.applet.sdk.location.model.Location {
        val altitude = if (hasAltitude()) altitude else 0.0
        val speed = if (hasSpeed()) speed else 0.0f
        val verticalAccuracyMeters = if (Build.VERSION.SDK_INT >= O && hasVerticalAccuracy()) verticalAccuracyMeters.toDouble() else 0.0
        val accuracy = if (hasAccuracy()) accuracy else 0.0f
        val coordinate = Coordinate(latitude, longitude)
        // Platform fixes are treated as WGS84 and converted only when a target coordType is given.
        // The reported type name is that type in lower case, or "wgs84" when coordType is null.
        val converted = coordType?.let { coordinate.convertCoordinate(CoordType.WGS84, it) } ?: coordinate
        val coordType = coordType.let { it?.name?.lowercase(Locale.getDefault()) ?: "wgs84" }
        return com.syvonix.lib.applet.sdk.location.model.Location(coordType, converted.latitude, converted.longitude, accuracy.toDouble(), altitude, speed.toDouble(), verticalAccuracyMeters, accuracy.toDouble())
    }
}
