/*
 * Serves one applet API that reports the device location. Each call first requests the applet
 * scope "scope.userLocation", then the Android fine and coarse location runtime permissions. Only
 * when both are granted does it check the network, read the coordinate type and accuracy flag from
 * the parameters, and ask a shared LocationClientManager for a position, which is turned into a
 * JSON result. The scope manager is told the authorization outcome in every branch, and the
 * location client lives until onDestroy releases it.
 */
package com.syvonix.mop.plugins.apis.location

import android.Manifest
import android.annotation.SuppressLint
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.utils.NetworkChecker
import com.syvonix.mop.plugins.modules.location.LocationClientManager
import org.json.JSONObject
import java.util.Locale

class LocationPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Created on the first location request, reused by later calls and released in onDestroy.
     */
    private var locationProvider: LocationClientManager? = null

    @SuppressLint("CheckResult")
    override fun apis(): Array<String> {
        return arrayOf(
                "getLocation"
        )
    }

    override fun invoke(api: String, event: String, param: JSONObject, callback: ICallback) {
        FLog.d("LocationPlugin", "invoke(event=$event, params=$param)")
        // A new scope manager is built per call, so each invoke runs its own scope request and
        // reports its own result through authResultCallback.
        val authorization = AppletScopeManager(context, api)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.userLocation")
        authorization.requestScope(host, scopeRequest) { authResult ->
            if (authResult) {
                // Both fine and coarse location are requested together; onGranted moves on to the
                // actual location lookup.
                askForPermissions(
                    host.activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                    .onGranted {
                        authorization.authResultCallback("scope.userLocation", true)
                        forwardLocation(event, param, callback)
                    }
                    .onDenied { permission ->
                        FLog.d("LocationPlugin", "定位失败，未授予定位权限!")
                        authorization.authResultCallback("scope.userLocation", false)
                        // The denied permission reported by the request is passed into the
                        // unauthorized failure sent to the applet.
                        unauthorized(callback, event, permission)
                    }
                    .onDisallowByApplet {
                        FLog.d("LocationPlugin", "定位失败，SDK设置了禁止主动发起运行时权限申请!")
                        authorization.authResultCallback("scope.userLocation", false)
                        disableAuthorized(callback, event)
                    }.go()
            } else {
                authorization.authResultCallback("scope.userLocation", false)
                authDeny(callback, event)
            }
        }
    }

    private fun forwardLocation(event: String, param: JSONObject, callback: ICallback) {
        // Without a network the request fails with ERROR_NETWORK before any location client is
        // created or used.
        if (!NetworkChecker.isNetworkAvailable(context)) {
            callback.onFail(apiFail(event, "ERROR_NETWORK"))
            return
        }
        //type
        val typeTitle = "type"
        // Only "gcj02" is honoured; a missing, empty or any other value such as "bd09" falls back
        // to wgs84.
        var type = "wgs84"
        val typeKey = param.optString(typeTitle, "wgs84")
        if (typeKey == "gcj02") {
            type = typeKey
        }
        // The chosen name is uppercased to form the enum constant name, for example "gcj02"
        // becomes GCJ02.
        val coordType = CoordType.valueOf(type.uppercase(Locale.getDefault()))

        val isHighAccuracyTitle = "isHighAccuracy"
        // optBoolean yields false when the key is absent or not a boolean.
        val isHighAccuracy = param.optBoolean(isHighAccuracyTitle)

        requestLocation(isHighAccuracy, coordType, event, callback)
    }

    private fun requestLocation(
        isHighAccuracy: Boolean,
        coordType: CoordType,
        event: String,
        callback: ICallback
    ) {
        if (locationProvider == null) {
            locationProvider = LocationClientManager(host)
        }
        locationProvider!!.requestLocation(
            isHighAccuracy,
            coordType,
            object : LocationCallback {
                override fun onFailure(message: String?) {
                    FLog.d("LocationPlugin", "getLocation failure: $message")
                    // A null or empty message gives a bare failure; otherwise the message is
                    // wrapped with the event name through apiFail.
                    if (message.isNullOrEmpty()) {
                        callback.onFail()
                    } else {
                        callback.onFail(apiFail(event, message))
                    }
                }

                override fun onLocationResult(location: Location) {
                    val locationInfo = JSONObject()
                    locationInfo.put("type", location.coordType)
                    locationInfo.put("latitude", location.latitude)
                    locationInfo.put("longitude", location.longitude)
                    locationInfo.put("speed", location.speed)
                    locationInfo.put("accuracy", location.accuracy)
                    locationInfo.put("altitude", location.altitude)
                    locationInfo.put("verticalAccuracy", location.verticalAccuracy)
                    // horizontalAccuracy repeats the same value as accuracy, since Location
                    // supplies one horizontal accuracy figure.
                    locationInfo.put("horizontalAccuracy", location.accuracy)
                    callback.onSuccess(locationInfo)
                }

                override fun onStartLocation() {
                }

            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe call because the provider exists only if a location was ever requested.
        locationProvider?.destroyAll()
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
