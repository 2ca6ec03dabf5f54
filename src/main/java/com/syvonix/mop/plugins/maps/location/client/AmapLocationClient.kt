/*
 * Wraps the AMap location SDK behind AbstractLocationClient. The constructor pushes the stored
 * privacy flags into the SDK, builds the SDK client, configures it from singleUpdate and
 * highAccuracy, and registers a listener that turns each fix into a Location for the callback.
 * After construction the caller must call startLocation. If the SDK client cannot be created, the
 * callback gets onFailure during construction and the client stays null, so start and stop do
 * nothing. In single-update mode the listener stops the SDK on its first event, whether it is a
 * fix or an error.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.content.Context
import android.os.Build
import android.util.Log
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import java.util.Locale

class AmapLocationClient(context: Context,
                         singleUpdate: Boolean,
                         needAddress: Boolean,
                         highAccuracy: Boolean,
                         coordType: CoordType?,
                         callback: LocationCallback) :
        AbstractLocationClient(singleUpdate, needAddress, highAccuracy, coordType, callback) {

    /**
     * Null when creation failed or after destroy. Every later method reaches the SDK only through
     * ?.
     */
    private var client: AMapLocationClient? = null


    init {
        // The stored flags are read by position: index 0 is the "show" flag, 1 is the "contains"
        // flag and 2 is the agree flag. The array must hold at least three entries, or the
        // indexing throws.
        val p = MapPrivacyPrefs.getAmapLocationAgreePrivacy(context)
        val isShow: Boolean = p[0]
        val isContains: Boolean = p[1]
        val hasAgree: Boolean = p[2]
        // Each privacy call has its own runCatching, so a throw in one neither skips the other nor
        // stops client creation. Errors are dropped.
        runCatching {
            AMapLocationClient.updatePrivacyShow(context, isShow, isContains)
        }
        runCatching {
            AMapLocationClient.updatePrivacyAgree(context, hasAgree)
        }

        try {
            client = AMapLocationClient(context.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
            val msg = "高德定位SDK：${e.message}"
            Log.e(TAG, msg)
            // This callback can fire inside the constructor, before the caller holds a reference
            // to this object.
            callback.onFailure(msg)
        }
        client?.let {
            val option = AMapLocationClientOption()
            // Only a single low-accuracy request uses battery saving. With singleUpdate=false the
            // mode is high accuracy with a 1000 ms interval, whatever highAccuracy is. With
            // singleUpdate=true and highAccuracy=true the mode is high accuracy, GPS first with a
            // 5000 ms GPS timeout, and a 2000 ms interval.
            if (!highAccuracy && singleUpdate) {
                option.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
            } else {
                option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                if (singleUpdate) {
                    option.isGpsFirst = true
                    option.gpsFirstTimeout = 5000
                }
                option.interval = if (singleUpdate) 2000 else 1000
            }
            // The SDK itself delivers only one result in single mode. The listener also calls
            // stopLocation.
            option.isOnceLocation = singleUpdate
            option.isMockEnable = false
            option.isNeedAddress = false
            option.isLocationCacheEnable = true
            option.isSensorEnable = true
            option.httpTimeOut = 5000
            it.setLocationOption(option)
            it.setLocationListener { location ->
                if (singleUpdate) stopLocation()
                // Error code 0 means success. A null location also falls to the failure branch,
                // because null is not equal to 0.
                if (location?.errorCode == 0) {//成功
                    val msg = "locationResult: provider:${location.provider}, " +
                            "coordType:${location.coordType}, " +
                            "latitude:${location.latitude}, " +
                            "longitude:${location.longitude}, " +
                            "accuracy:${location.accuracy}, " +
                            "altitude:${location.altitude}, " +
                            "speed:${location.speed}" +
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                ", verticalAccuracyMeters:${location.verticalAccuracyMeters}" else ""
                    FLog.d(TAG, msg)
                    // Fields the fix lacks are reported as zero. Vertical accuracy is read only on
                    // Android O and later, since the vertical accuracy accessors exist only from
                    // O.
                    val accuracy = if (location.hasAccuracy()) location.accuracy else 0F
                    val altitude = if (location.hasAltitude()) location.altitude else 0.0
                    val speed = if (location.hasSpeed()) location.speed else 0F
                    val verticalAccuracy = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 0.0
                    else if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else 0.0
                    // The SDK's own coordType string, upper-cased, must match a CoordType constant
                    // name, or valueOf throws. For example, "gcj02" becomes CoordType.GCJ02. When
                    // no target type was requested, the raw coordinates are returned unconverted.
                    val gcj02 = Coordinate(location.latitude, location.longitude)
                    val coordinate = coordType?.let { type ->
                        convertCoordinate(gcj02, CoordType.valueOf(location.coordType.uppercase(Locale.getDefault())), type)
                    } ?: gcj02
                    // The reported type is the requested type when one was given, otherwise the
                    // SDK's type, in lower case. For example, GCJ02 is reported as "gcj02".
                    val cType = (coordType?.name ?: location.coordType).lowercase(Locale.getDefault())
                    // The same accuracy value fills both the accuracy argument and the final
                    // horizontal-accuracy argument.
                    callback.onLocationResult(
                            Location(cType, coordinate.latitude, coordinate.longitude,
                                    accuracy.toDouble(), altitude, speed.toDouble(),
                                    verticalAccuracy, accuracy.toDouble()))
                } else {
                    val msg = "located failure! amap errorCode:${location?.errorCode} errorInfo:${location?.errorInfo}"
                    FLog.d(TAG, msg)
                    // In continuous mode errors are only logged and updates keep coming. In single
                    // mode the SDK was already stopped above, so this failure ends the request.
                    if (singleUpdate) callback.onFailure(msg)
                }
            }
        }
    }

    /**
     * The base class is cleaned up first, then the SDK client is released. Nulling the client
     * turns later start and stop calls into no-ops.
     */
    override fun destroy() {
        super.destroy()
        client?.onDestroy()
        client = null
    }

    override fun startLocation() {
        client?.let {
            // The base class's onStartLocation runs before the SDK starts, and only when a client
            // exists.
            onStartLocation()
            it.startLocation()
        }
    }

    /**
     * This is also called from inside the listener in single mode.
     */
    override fun stopLocation() {
        super.stopLocation()
        client?.stopLocation()
    }

    companion object {
        private const val TAG = "AMapLocClient"
    }
}
