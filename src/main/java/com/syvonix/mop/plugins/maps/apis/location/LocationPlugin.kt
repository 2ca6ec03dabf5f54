/*
 * Serves an applet host's location APIs: reading the device position, picking a place on a map,
 * showing a place, picking a POI and handing navigation to a map app. invoke routes each event,
 * and every event except openThirdNavi first passes a scope.userLocation check through
 * LocationScopeAction. getLocation then also asks for runtime location permissions through
 * PermissionAction, which calls back into getLocation. chooseLocation and choosePoi store the
 * caller's callback in a field and start an activity for result, and onActivityResult matches the
 * request code and answers that stored callback.
 */
package com.syvonix.mop.plugins.maps.apis.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import com.baidu.location.LocationClient
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.location.CoordTransform
import com.syvonix.mop.plugins.maps.location.LocationUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.dispatch.LocationTracker
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity
import com.syvonix.mop.plugins.maps.map.provider.showMapChooser
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import org.json.JSONObject
import java.util.Locale
import java.util.Objects

class LocationPlugin(internal val host: Host) : AppletApi(host.activity) {
    companion object {
        const val DEFAULT_ORDER = 0
    }

    /**
     * Created by the first getLocation and reused by later calls, then stopped and set to null in
     * onDestroy.
     */
    private var mapLocationManager: LocationTracker? = null
    /**
     * Holds the chooseLocation caller until onActivityResult sees request code 60472. A second
     * chooseLocation before that result overwrites it, so only the later caller is answered.
     */
    private var chooseLocationCallback: ICallback? = null
    /**
     * Holds the choosePoi caller until onActivityResult sees request code 20310, with the same
     * overwrite behaviour as chooseLocationCallback.
     */
    private var poiCallback: ICallback? = null

    /**
     * Each lazy SDK name is resolved on first read. The init block reads all three, so the lookups
     * happen during construction, and a null name keeps the matching API out of apis().
     */
    private val chooseLocationSdk by lazy {
        LocationUtils.getMapSdkName(context)
    }

    private val openLocationSdk by lazy {
        LocationUtils.getMapSdkNameFallback(context)
    }

    private val choosePoiSdk by lazy {
        LocationUtils.getLocationSdkName(context)
    }

    init {
        // The Baidu privacy and initialization steps run only when at least one of the three
        // resolved SDK names is exactly "baidu".
        if (chooseLocationSdk == "baidu" || openLocationSdk == "baidu" || choosePoiSdk == "baidu") {
            val mapAgree = MapPrivacyPrefs.getBaiduMapAgreePrivacy(context)
            val locationAgree = MapPrivacyPrefs.getBaiduLocationAgreePrivacy(context)
            // The privacy flags are set before initialize, and each call has its own try. A
            // failure in one step, such as an unknown coord type name making valueOf throw, is
            // caught (the initialize step logs it), so the plugin is still constructed.
            try{
                SDKInitializer.setAgreePrivacy(context.applicationContext, mapAgree)
            }catch (ignored: Throwable){}
            try{
                LocationClient.setAgreePrivacy(locationAgree)
            }catch (ignored: Throwable){}
            try {
                SDKInitializer.initialize(context.applicationContext)
                val coordType = MapPrivacyPrefs.getCoordType(context)
                SDKInitializer.setCoordType(CoordType.valueOf(coordType))
            }catch (e: Throwable){
                FLog.e("LocationPlugin", "SDK initialize or setCoordType failed: $e")
            }
        }
    }

    private fun openThirdNavi(params: JSONObject, callback: ICallback) {
        // The input is lowercased, then mapped: "BD-09" becomes "bd09ll" and "WGS-84" becomes
        // "wgs84". Anything else, including the default "gcj02" or an unknown value such as "foo",
        // becomes "gcj02".
        val inputCoordinateType = params.optString("coordinateType", "gcj02")
        val coordType = when(inputCoordinateType.lowercase(Locale.getDefault())){
            "bd-09" -> "bd09ll"
            "wgs-84" -> "wgs84"
            else -> "gcj02"
        }
        // optDouble without a fallback yields NaN when the key is missing or not numeric, and that
        // value is passed to showMapChooser unchanged.
        val longitude = params.optDouble("longitude")
        val latitude = params.optDouble("latitude")
        val destination = params.optString("destination")
        showMapChooser(host.activity, coordType, longitude, latitude, destination, callback)
    }

    internal fun getLocation(apiName: String, params: JSONObject, callback: ICallback) {
        // Only the exact strings "wgs84" and "gcj02" are kept, case-sensitively, so "GCJ02" falls
        // back to wgs84. The kept value is uppercased to match the enum constant names.
        val inputCoordType = params.optString("type", "wgs84")
        val coordType = when(inputCoordType) {
            "wgs84" -> inputCoordType
            "gcj02" -> inputCoordType
            else -> "wgs84"
        }
        val type = com.syvonix.lib.applet.sdk.location.CoordType.valueOf(coordType.uppercase(Locale.getDefault()))
        val isHighAccuracy = params.optBoolean("isHighAccuracy")

        // A single tracker is shared across calls. Each call starts tracking with a new
        // LocationResultCallback bound to this call's callback and apiName.
        val locationTracker = mapLocationManager
            ?: LocationTracker(host).also {
                mapLocationManager = it
            }

        locationTracker.startTracking(
            isHighAccuracy,
            type, LocationResultCallback(callback, apiName)
        )
    }

    @SuppressLint("CheckResult")
    override fun apis(): Array<String> {
        // getLocation is listed only when a location client can be used, and the three map APIs
        // only when their SDK name resolved to non-null. openThirdNavi is added unconditionally.
        val list = mutableListOf<String>()
        if (LocationUtils.hasLocationClientCanUse(context)) {
            list.add("getLocation")
        }
        if (chooseLocationSdk != null) {
            list.add("chooseLocation")
        }
        if (openLocationSdk != null) {
            list.add("openLocation")
        }
        if (choosePoiSdk != null) {
            list.add("choosePoi")
        }
        list.add("openThirdNavi")
        return if (list.isNotEmpty())
            list.toTypedArray()
        else
            emptyArray()
    }

    override fun invoke(appId: String, event: String, params: JSONObject, callback: ICallback) {
        FLog.d("LocationPlugin", "invoke(event=$event, params=$params)")
        // requireNonNull throws if context is null. A fresh scope manager and request for
        // scope.userLocation are built on every invoke.
        val scopeManager = AppletScopeManager(Objects.requireNonNull(context), appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.userLocation")

        val scopeAction = LocationScopeAction(this, scopeManager, scopeRequest, callback, event)

        // An event that matches no branch does nothing, and its callback is never called.
        when (event) {
            "getLocation" ->
                scopeAction.requestLocationScope(PermissionAction(this, event, params, callback))
            "chooseLocation" ->
                scopeAction.requestLocationScope { startChooseLocation(appId, params, callback) }
            "openLocation" ->
                scopeAction.requestLocationScope { openLocation(appId, params, callback) }
            "openThirdNavi" -> {
                // openThirdNavi skips the scope request and goes straight to the map chooser.
                openThirdNavi(params, callback)
            }
            "choosePoi" ->
                scopeAction.requestLocationScope { startChoosePoi(appId, callback) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        // 选择POI返回
        if (requestCode == 20310) {
            if (resultCode == Activity.RESULT_OK) {
                val poi = ChoosePoiActivity.parsePoiResult(data)
                // A null parse result fails without a message and returns before poiCallback is
                // cleared.
                if (poi == null) {
                    poiCallback?.onFail()
                    return
                } else {
                    val obj = JSONObject()
                    obj.put("type", poi.type)
                    // Type 1 adds only city. Type 2 adds city, name, address and coordinates. Any
                    // other type returns just the type field.
                    if (poi.type == 1 ||
                        poi.type == 2) {
                        obj.put("city", poi.city)
                    }
                    if (poi.type == 2) {
                        obj.put("name", poi.name)
                        obj.put("address", poi.address)
                        obj.put("latitude", poi.latitude)
                        obj.put("longitude", poi.longitude)
                    }
                    poiCallback?.onSuccess(obj)
                }
            } else {
                // Any result code other than RESULT_OK, such as RESULT_CANCELED, is reported as a
                // "cancel" failure of choosePoi.
                poiCallback?.onFail(apiFail("choosePoi", "cancel"))
            }
            poiCallback = null
        }

        // 选择位置返回
        if (requestCode == 60472) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen place comes back as a LocationInfo parcelable under the
                // "location_info" extra.
                val locationInfo: LocationInfo? = data?.getParcelableExtra("location_info")
                if (locationInfo == null) {
                    // A missing LocationInfo fails without a message and returns before
                    // chooseLocationCallback is cleared.
                    chooseLocationCallback?.onFail()
                    return
                } else {
                    val obj = JSONObject()
                    obj.put("name", locationInfo.name)
                    obj.put("address", locationInfo.address)
                    obj.put("latitude", locationInfo.latitude)
                    obj.put("longitude", locationInfo.longitude)
                    chooseLocationCallback?.onSuccess(obj)
                }
            } else {
                chooseLocationCallback?.onFail(apiFail("chooseLocation", "cancel"))
            }
            chooseLocationCallback = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 退出时销毁定位
        mapLocationManager?.stopTracking()
        mapLocationManager = null
    }

    private fun startChooseLocation(appId: String, params: JSONObject, callback: ICallback) {
        // The callback is stored before the activity starts, so onActivityResult can answer it
        // later.
        chooseLocationCallback = callback

        // 参数：经纬度
        val latitude = if (params.has("latitude")) {
            params.optDouble("latitude", 0.0)
        } else {
            null
        }
        val longitude = if (params.has("longitude")) {
            params.optDouble("longitude", 0.0)
        } else {
            null
        }

        // 打开地图
        callback.startActivityForResult(
            LocationActivity.createSelectIntent(context, appId, chooseLocationSdk!!, latitude, longitude),
            60472)
    }

    private fun openLocation(appId: String, params: JSONObject, callback: ICallback) {
        // Missing coordinates default to 0.0. They are converted from WGS-84 to GCJ-02 only when
        // invokeByJSSDK is true and coordinateType is the integer 1.
        var lat = params.optDouble("latitude", 0.0)
        var lng = params.optDouble("longitude", 0.0)
        val invokeByJSSDK = params.optBoolean("invokeByJSSDK")
        val coordinateType = params.optInt("coordinateType")
        if (invokeByJSSDK && coordinateType == 1) {
            val coordinate = CoordTransform().wgs84ToGcj02(lat, lng)
            lat = coordinate.latitude
            lng = coordinate.longitude
        }
        // Scale defaults to 16.0 when absent.
        val scale = params.optDouble("scale", 16.0)
        val name = params.optString("name")
        val address = params.optString("address")
        val intent = LocationActivity.createViewIntent(context, appId, openLocationSdk!!, lat, lng, scale, name, address)
        // The view activity is started with a plain startActivity, and success is reported at once
        // with null rather than after the activity finishes.
        context.startActivity(intent)
        callback.onSuccess(null)
    }

    private fun startChoosePoi(appId: String, callback: ICallback) {
        // The callback is stored first and answered in onActivityResult under request code 20310.
        poiCallback = callback
        callback.startActivityForResult(
            ChoosePoiActivity.createIntent(context, choosePoiSdk!!, appId),
            20310)
    }

}
