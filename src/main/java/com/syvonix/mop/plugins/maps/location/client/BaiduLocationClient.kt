/*
 * Wraps the Baidu LocationClient behind AbstractLocationClient. The constructor applies the stored
 * privacy consent, creates and configures the client, and routes every fix to handleLocation.
 * handleLocation accepts only successful fix types, converts coordinates and speed, and delivers a
 * Location. In single high-accuracy mode it waits for a GPS fix under 30 m. In single mode,
 * startLocation posts a 5-second timeout task that feeds the client's last known location back to
 * handleLocation as a forced result, and stopLocation cancels that task. If the client cannot be
 * created, onFailure fires from the constructor and the client stays null.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.content.Context
import android.os.Handler
import android.util.Log
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import java.util.Locale

class BaiduLocationClient(context: Context,
                          singleUpdate: Boolean,
                          needAddress: Boolean,
                          highAccuracy: Boolean,
                          type: CoordType?,
                          callback: LocationCallback) :
        AbstractLocationClient(singleUpdate, needAddress, highAccuracy, type, callback) {

    //定位请求超时
    private val handler = Handler()
    /**
     * The task runs 5000 ms after startLocation, and only in single mode. isTimeOut=true makes any
     * successful last-known fix acceptable regardless of accuracy. A null or failed one goes to
     * the failure branch, which ends the request. The handler is tied to the Looper of the thread
     * that builds this object.
     */
    private val timeoutTask = object : Runnable {
        override fun run() {
            handleLocation(client?.lastKnownLocation, true)
        }
    }
    /**
     * Null after failed creation or after destroy.
     */
    private var client: LocationClient? = null


    init {
        // Consent is a single boolean here. runCatching keeps a throw from blocking client
        // creation.
        val agreePrivacy: Boolean = MapPrivacyPrefs.getBaiduLocationAgreePrivacy(context)
        runCatching {
            LocationClient.setAgreePrivacy(agreePrivacy)
        }
        try {
            client = LocationClient(context.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
            val msg = "百度定位SDK：${e.message}"
            Log.e(TAG, msg)
            callback.onFailure(msg)
        }
        client?.let {
            val option = LocationClientOption()
            // A single low-accuracy request uses battery saving with a one-shot fix. Otherwise the
            // mode is high accuracy with a scan span of 2000 ms for single updates or 1000 ms for
            // continuous ones. In the single high-accuracy case the SDK keeps scanning until
            // handleLocation accepts a fix and stops it.
            if (!highAccuracy && singleUpdate) {
                option.locationMode = LocationClientOption.LocationMode.Battery_Saving
                option.isOnceLocation = true
            } else {
                option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
                option.setScanSpan(if (singleUpdate) 2000 else 1000)
            }
            // Only GCJ02 and BD09LL are requested from the SDK directly. For any other target, or
            // null, the SDK default is left in place and handleLocation converts afterwards.
            if (type == CoordType.GCJ02 || type == CoordType.BD09LL) {
                option.setCoorType(type.name.lowercase(Locale.getDefault()))
            }
            option.SetIgnoreCacheException(true)
            option.setEnableSimulateGps(false)
            option.setIsNeedAltitude(true)
            option.setIsNeedAddress(false)
            it.locOption = option
            it.registerLocationListener(object : BDAbstractLocationListener() {
                override fun onLocDiagnosticMessage(locType: Int, diagnosticType: Int, diagnosticMessage: String?) {
                    //161 网络定位成功时不输出诊断信息
                    if (locType != BDLocation.TypeNetWorkLocation) {
                        val msg = "located, baidu locType:$locType diagnosticType:$diagnosticType diagnosticMessage:$diagnosticMessage"
                        FLog.d(TAG, msg)
                    }
                }

                override fun onReceiveLocation(location: BDLocation?) {
                    handleLocation(location)
                }
            })
        }
    }

    /**
     * Shared by the SDK listener and the timeout task. Listener calls leave isTimeOut false.
     */
    private fun handleLocation(location: BDLocation?, isTimeOut: Boolean = false) {
        val locType: Int? = location?.locType
        if (location != null && (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeNetWorkLocation)) {
            //61 GPS定位结果，GPS定位成功
            //66 离线定位结果，离线定位成功
            //161 网络定位结果，网络定位成功
            val msg = "locationResult: locTypeDescription:${location.locTypeDescription}, " +
                    "coordType:${location.coorType}, " +
                    "latitude:${location.latitude}, " +
                    "longitude:${location.longitude}, " +
                    "accuracy:${location.radius}, " +     //半径，单位：米
                    "altitude:${location.altitude}, " +   //海拔信息
                    "speed:${location.speed}"  //速度信息
            FLog.d(TAG, msg)
            // Baidu's radius, in meters, is used as the accuracy. It is 0 when the fix has none.
            val accuracy: Float = if (location.hasRadius()) location.radius else 0F
            var coType: String? = location.coorType
            // If the SDK reports no type, the code assumes the requested type when it is one of
            // the two passed to setCoorType. Otherwise it assumes GCJ02, so a null coordType
            // yields "GCJ02".
            if (coType == null) coType = if (coordType == CoordType.GCJ02 || coordType == CoordType.BD09LL) coordType!!.name else CoordType.GCJ02.name
            //单次高精度定位只接受精度小于30米的gps定位结果，超时则直接返回
            if (!singleUpdate || !highAccuracy ||
                    locType == BDLocation.TypeGpsLocation && !(accuracy >= 30) ||
                    isTimeOut) {
                // Reaching this line means the fix is accepted. That always happens in continuous
                // or low-accuracy mode. In single high-accuracy mode, a network fix at 20 m or a
                // GPS fix at 45 m is ignored, and the timeout stays pending. A GPS fix at 12 m, or
                // any fix on timeout, passes.
                if (singleUpdate) stopLocation()
                var coordinate: Coordinate = Coordinate(location.latitude, location.longitude)
                val targetType = coordType
                if (targetType != null) {
                    // The coType string, upper-cased, must name a CoordType constant, or valueOf
                    // throws.
                    coordinate = convertCoordinate(coordinate, CoordType.valueOf(coType.uppercase(Locale.getDefault())), targetType)
                }
                coType = coordType?.name ?: coType
                // Speed is converted from km/h to m/s, so 36 km/h gives 10 m/s. Vertical accuracy
                // is always 0.
                callback.onLocationResult(Location(
                        coType.lowercase(Locale.getDefault()),
                        coordinate.latitude, coordinate.longitude, accuracy.toDouble(),
                        if (location.hasAltitude()) location.altitude else 0.0,
                        ((if (location.hasSpeed()) location.speed else 0F) * 1000 / 3600).toDouble(), //百度是km/h--> m/s
                        0.0,                                    //verticalAccuracyMeters 垂直精度估算
                        accuracy.toDouble()                           //horizontalAccuracyMeters 水平精度估算，单位米
                ))
            }
        } else {
            val msg = "located failure! baidu locType:$locType"
            FLog.d(TAG, msg)
            // In single mode, stopLocation also cancels the pending timeout before failure is
            // reported. In continuous mode the failure is only logged.
            if (singleUpdate) {
                stopLocation()
                callback.onFailure(msg)
            }
        }
    }

    /**
     * Only the client reference is dropped after base cleanup. Later stopLocation calls still
     * remove any pending timeout.
     */
    override fun destroy() {
        super.destroy()
        client = null
    }

    override fun startLocation() {
        client?.let {
            onStartLocation()
            it.start()
            // The timeout is posted only for single updates.
            if (singleUpdate) handler.postDelayed(timeoutTask, 5000L)
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        client?.stop()
        // This keeps the timeout task from firing after a fix has been accepted, since an accepted
        // fix in single mode calls stopLocation.
        handler.removeCallbacks(timeoutTask)
    }

    companion object {
        private const val TAG = "BaiduLocationClient"
    }
}
