/*
 * Adapts the Tencent location SDK to the shared location-client contract, with this class
 * registered as the SDK's listener. The constructor passes the stored privacy agreement to the
 * SDK, then builds the manager and request once. startLocation registers them and either marks the
 * start or reports the SDK error code as a failure. Each fix arrives in onLocationChanged, which
 * ends single updates, converts from the fix's coordinate type to the requested one and reports
 * the result; destroy drops manager and request so later calls do nothing.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import java.util.Locale

class TencentLocationClient(
    context: Context,
    singleUpdate: Boolean,
    highAccuracy: Boolean,
    lowPower: Boolean,
    type: CoordType,
    callback: LocationCallback
) : AbstractLocationClient(singleUpdate, highAccuracy, lowPower, type, callback), TencentLocationListener {

    companion object {
        private const val TAG = "TencentLocationClient"

        private const val GPS_TIMEOUT = 5 * 1000L

        private const val NORMAL_INTERVAL = 1 * 1000L
        private const val LOW_INTERVAL = 2 * 1000L
    }

    private var manager: TencentLocationManager?
    private var request: TencentLocationRequest?

    init {
        // Any exception from setUserAgreePrivacy is swallowed by runCatching, so construction
        // always goes on to build the manager.
        val agree = MapPrivacyPrefs.getTencentLocationAgreePrivacy(context)
        runCatching {
            TencentLocationManager.setUserAgreePrivacy(agree)
        }

        // Only GCJ02 and WGS84 set a coordinate type; any other type leaves the SDK default, and
        // onLocationChanged reads the actual type back from each fix.
        val manager = TencentLocationManager(context.applicationContext).apply {
            // SDK coordinate type: 1 = GCJ-02, 0 = WGS-84
            if (type == CoordType.GCJ02) {
                setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02)
            } else if (type == CoordType.WGS84) {
                setCoordinateType(0)
            }

            setMockEnable(false)
            setSystemCacheEnable(true)
        }
        this.manager = manager

        // create() may return null, in which case request stays null and is passed on as is to
        // requestLocationUpdates.
        val request = TencentLocationRequest.create()?.apply {
            // GPS-first with a 5000 ms timeout is set only when lowPower and singleUpdate are both
            // true, which is also the only case using the 2000 ms interval.
            if (lowPower || !singleUpdate) {
                setLocMode(10)
                if (singleUpdate) {
                    setGpsFirst(true)
                    setGpsFirstTimeOut(GPS_TIMEOUT.toInt())
                }
                setInterval(if (singleUpdate) LOW_INTERVAL else NORMAL_INTERVAL)
            } else {
                setLocMode(11)
                setInterval(NORMAL_INTERVAL)
            }
            setRequestLevel(0)
            setAllowCache(true)
            setAllowDirection(false)
        }
        this.request = request
    }

    override fun destroy() {
        super.destroy()
        this.manager = null
        this.request = null
    }

    override fun onLocationChanged(location: TencentLocation?, errType: Int, reason: String?) {
        if (singleUpdate) {
            stopLocation()
        }
        // A nonzero errType or a null location counts as failure, which reaches the callback only
        // for single updates; continuous listeners just log it.
        if (errType == 0 && location != null) {
            FLog.d(
                TAG,
                "locationResult: provider:${location.provider}" +
                    ", latitude:${location.latitude}" +
                    ", longitude:${location.longitude}" +
                    ", accuracy:${location.accuracy}" +
                    ", altitude:${location.altitude}" +
                    ", speed:${location.speed}"
            )
            // Tencent fixes give no vertical accuracy here, so 0.0 is sent and the same accuracy
            // fills horizontalAccuracy.
            var accuracy = location.accuracy
            var altitude = location.altitude
            var speed = location.speed
            // The source type comes from the fix itself, e.g. a GCJ-02 fix with coordType WGS84 is
            // converted and labelled "wgs84", while with a null coordType it is left as is and
            // labelled "gcj02".
            var locType = if (location.coordinateType == TencentLocationManager.COORDINATE_TYPE_GCJ02) {
                CoordType.GCJ02
            } else {
                CoordType.WGS84
            }
            var coordinate = Coordinate(location.latitude, location.longitude)
            coordType?.let {
                coordinate = convertCoordinate(coordinate, locType, it)
            }
            callback.onLocationResult(
                Location(
                    type = coordType?.name?.lowercase(Locale.getDefault()) ?: locType.name.lowercase(
                        Locale.getDefault()
                    ),
                    latitude = coordinate.latitude,
                    longitude = coordinate.longitude,
                    accuracy = accuracy.toDouble(),
                    altitude = altitude,
                    speed = speed.toDouble(),
                    verticalAccuracy = 0.0,
                    horizontalAccuracy = accuracy.toDouble()
                )
            )
        } else {
            val tips = "located failure! tencent error:${errType} reason:$reason"
            FLog.d(TAG, tips)
            if (singleUpdate) {
                callback.onFailure(tips)
            }
        }
    }

    override fun onStatusUpdate(provider: String?, status: Int, reason: String?) {
    }

    override fun startLocation() {
        // errType is null once destroy has released the manager, which falls into the failure
        // branch with the unknown-error text.
        val errType = manager?.requestLocationUpdates(request, this)
        if (errType == 0) {
            onStartLocation()
        } else {
            // Unlike failures in onLocationChanged, a failed registration reaches the callback in
            // both single and continuous mode, with a fixed message for each SDK code from 1 to 4.
            stopLocation()
            "腾讯定位SDK：${
                when (errType) {
                    1 -> {
                        "设备缺少使用腾讯定位服务需要的基本条件"
                    }
                    2 -> {
                        "manifest 中配置的 key 不正确"
                    }
                    3 -> {
                        "自动加载libtencentloc.so失败"
                    }
                    4 -> {
                        "未设置或未同意用户隐私"
                    }
                    else -> {
                        "未知错误"
                    }
                }
            }".also {
                Log.e(TAG, it)
                callback.onFailure(it)
            }
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        // Unregisters this listener; after destroy the null manager leaves only the base-class
        // stop.
        manager?.removeUpdates(this)
    }
}
