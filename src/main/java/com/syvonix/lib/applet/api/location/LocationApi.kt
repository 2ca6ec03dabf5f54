/*
 * Exposes device location to an applet's JavaScript side through three events, and sends fixes
 * back as onLocationChange or onLocationChangeError messages on the host bridge. A start request
 * first passes an applet scope check in AppletScopeManager and then the runtime fine and coarse
 * location permissions. Only then does it start the LocationController, which is created lazily,
 * and the JS call is answered before any fix arrives. A background start adds a broadcast round
 * trip: any other LocationApi instance with location already enabled replies within 200 ms, and
 * any reply refuses the request. onCreate and onDestroy must bracket use, because they register
 * and unregister the broadcast receiver.
 */
package com.syvonix.lib.applet.api.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.FragmentActivity

import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt.getLifecycleRegistry
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.lib.applet.utils.MainThreadHandler

import java.util.Locale
import java.util.Objects

import org.json.JSONObject

@Suppress("ReplaceSingleLineLet")
class LocationApi(private val host: Host) : AppletApi(host.activity) {

    /**
     * Set only by apis(): mapSdk when canUseLocationClient passes, otherwise extSdk when
     * isLocationClientAvailable passes. Both start paths read it with !!, so apis() must have
     * returned a non-empty list before invoke starts any updates.
     */
    private var sdkType: String? = null
    /**
     * Every use outside invoke checks isInitialized first, because lifecycle callbacks, the
     * broadcast receiver and onDestroy can all run before any invoke.
     */
    private lateinit var locationManager: LocationController
    /**
     * Created on the first scope request with the host's appId and reused afterwards;
     * stopLocationUpdate and onDestroy drop its scope-change listener.
     */
    private var scopeManager: AppletScopeManager? = null
    /**
     * Incremented before each background check so that each check carries its own id. For example,
     * the first check sends times 1 and the next sends times 2, so a late reply to check 1 cannot
     * satisfy check 2.
     */
    private var requestCounter = 0

    private val activity: FragmentActivity = host.activity

    /**
     * Serves both sides of the background check. A CHECK from another instance (a different
     * sender) gets a reply only if this instance's controller exists and reports location enabled;
     * the reply echoes the asker's sender and times. An IS reply reaches every receiver, but it is
     * recorded only by the instance whose sender it names.
     */
    private val locationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val sender: String? = intent.getStringExtra("sender")
            when (intent.action) {
                CHECK_LOCATION_BACKGROUND -> {
                    if (sender != this@LocationApi.sender &&
                            this@LocationApi::locationManager.isInitialized &&
                            locationManager.isLocationEnabled()) {
                        val times = intent.getIntExtra("times", 0)
                        val isLocationBackgroundIntent = Intent(IS_LOCATION_BACKGROUND)
                        isLocationBackgroundIntent.putExtra("sender", sender)
                        isLocationBackgroundIntent.putExtra("times", times)
                        context.sendBroadcast(isLocationBackgroundIntent, activity.broadcastPermission())
                    }
                }
                IS_LOCATION_BACKGROUND -> {
                    if (sender == this@LocationApi.sender) {
                        val times = intent.getIntExtra("times", 0)
                        isLocationBackgroundTimesList.add(times)
                    }
                }
            }
        }
    }

    /**
     * Holds the times values of replies to this instance's pending checks; checkLocationBackground
     * reads them and removes them after its delay.
     */
    private val isLocationBackgroundTimesList by lazy {
        mutableListOf<Int>()
    }

    /**
     * Tags this instance in broadcasts using its hash code, so a receiver can skip a CHECK that it
     * sent itself.
     */
    private val sender by lazy {
        hashCode().toString()
    }

    init {
        getLifecycleRegistry(host.activity).addObserver(object : LifecycleObserverAdapter() {
            override fun onStart() {
                // locationManager 在首次调用 invoke 时才会创建
                if (this@LocationApi::locationManager.isInitialized) {
                    val manager = locationManager
                    manager.resume(activity)
                }
            }

            override fun onStop() {
                if (this@LocationApi::locationManager.isInitialized) {
                    val manager = locationManager
                    manager.pause(activity)
                }
            }
        })
    }

    /**
     * Also selects sdkType as a side effect, with mapSdk taking precedence over extSdk. When
     * neither is available, no events are exposed and sdkType is left unchanged.
     */
    override fun apis(): Array<String> {
        if (canUseLocationClient(activity)) {
            sdkType = "mapSdk"
        } else if (isLocationClientAvailable()) {
            sdkType = "extSdk"
        }
        return if (sdkType != null) {
            arrayOf("startLocationUpdate", "startLocationUpdateBackground", "stopLocationUpdate")
        } else {
            arrayOf()
        }
    }

    override fun invoke(
            service: String, event: String, params: JSONObject, callback: ICallback
    ) {
        FLog.d("LocationModule", "invoke(event=$event, params=$params)")
        // The controller is created here, before dispatch, so the stop branch and the scope
        // listeners always find it initialized.
        if (!::locationManager.isInitialized) {
            locationManager = LocationController()
        }

        // The background branch passes true and the foreground branch passes false as firstLaunch,
        // which picks the scope to request. Unknown events do nothing and never call the callback.
        when (event) {
            "startLocationUpdateBackground" -> requestLocationScope(event, service, true, callback) {
                checkLocationBackground {
                    // true means no other instance answered the check within 200 ms. Success goes
                    // to JS before the controller starts, and fixes arrive later through
                    // reportLocation.
                    if (it) {
                        callback.onSuccess(null)
                        startBackgroundUpdate(parseCoordType(params))
                        // If the background scope later changes to anything other than ALLOW,
                        // updates stop with a null callback, since no JS call is waiting on that
                        // stop.
                        scopeManager?.registerScopeChange(object : AppletScopeManager.AppletScopeListener {
                            override fun onScopeChanged(bean: AppletScopeBean) {
                                when (bean.scope) {
                                    "scope.userLocationBackground" -> {
                                        if (bean.status !== AppletScopeBean.Status.ALLOW) {
                                            stopLocationUpdate(null)
                                        }
                                    }
                                }
                            }
                        })
                    } else {
                        fail(callback, "reach max concurrent background count")
                    }
                }
            }
            "startLocationUpdate" -> requestLocationScope(event, service, false, callback) {
                // The foreground path skips the concurrency check but keeps the same order:
                // acknowledge, start, then watch the foreground scope.
                callback.onSuccess(null)
                startLocationUpdate(parseCoordType(params))
                scopeManager?.registerScopeChange(object : AppletScopeManager.AppletScopeListener {
                    override fun onScopeChanged(bean: AppletScopeBean) {
                        when (bean.scope) {
                            "scope.userLocation" -> {
                                if (bean.status !== AppletScopeBean.Status.ALLOW) {
                                    stopLocationUpdate(null)
                                }
                            }
                        }
                    }
                })
            }
            "stopLocationUpdate" -> stopLocationUpdate(callback)
        }
    }

    /**
     * Registration is tied to the host's broadcast permission, and the outgoing broadcasts use the
     * same permission, so only holders of it take part in the background check.
     */
    override fun onCreate() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(CHECK_LOCATION_BACKGROUND)
        intentFilter.addAction(IS_LOCATION_BACKGROUND)
        activity.registerReceiverCompat(
                locationReceiver,
                intentFilter,
                activity.broadcastPermission(),
                null
        )
    }

    /**
     * Undoes onCreate's registration, removes the scope listener, and stops the controller if it
     * was ever created.
     */
    override fun onDestroy() {
        activity.unregisterReceiver(locationReceiver)
        scopeManager?.unregisterScopeChange()
        if (::locationManager.isInitialized) {
            locationManager.stop(activity)
        }
    }

    /**
     * Runs action only after both the applet scope and the runtime permissions are granted. Every
     * outcome reports the result for the single requested scope through authResultCallback.
     * Failures go to callback as follows: denied permissions via unauthorized with the denied
     * list, an applet-level ban on runtime requests via disableAuthorized, and a refused scope via
     * fail.
     */
    private fun requestLocationScope(
            event: String,
            service: String,
            firstLaunch: Boolean,
            callback: ICallback,
            action: () -> Unit
    ) {
        if (scopeManager == null) {
            // Objects.requireNonNull throws if context is null instead of creating a manager
            // without one.
            scopeManager = AppletScopeManager(Objects.requireNonNull(context), host.appId)
        }

        val requestScope = ScopeRequest()
        // Exactly one scope goes into the request, which is why every branch below can use
        // requestScopeList.first().
        if (firstLaunch) {
            requestScope.addScope("scope.userLocationBackground")
        } else {
            requestScope.addScope("scope.userLocation")
        }
        scopeManager?.requestScope(host, requestScope) { authState ->
            if (authState) {
                askForPermissions(activity, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
                        .onGranted {
                            scopeManager?.authResultCallback(requestScope.requestScopeList.first().scope, true)
                            action()
                        }
                        .onDenied { permissions ->
                            FLog.d("LocationModule", "定位失败，未授予定位权限!")
                            scopeManager?.authResultCallback(requestScope.requestScopeList.first().scope, false)
                            callback.unauthorized(event, permissions)
                        }
                        .onDisallowByApplet {
                            FLog.d("LocationModule", "定位失败，SDK设置了禁止主动发起运行时权限申请!")
                            scopeManager?.authResultCallback(requestScope.requestScopeList.first().scope, false)
                            callback.disableAuthorized(event)
                        }
                        .go()
            } else {
                //false表示用户未授予该 scope
                scopeManager?.authResultCallback(requestScope.requestScopeList.first().scope, false)
                fail(callback, "unauthorized, The user has not granted ${if (firstLaunch) "background " else ""}location permissions")
            }
        }
    }

    /**
     * Only wgs84 is kept; a missing value, an empty one or any other value becomes gcj02. For
     * example, "bd09" maps to GCJ02 and "wgs84" maps to WGS84 after uppercasing, so valueOf only
     * ever receives one of those two names.
     */
    private fun parseCoordType(params: JSONObject): CoordType {
        val type = params.optString("type", "gcj02").let {
            if (it == "wgs84") it else "gcj02"
        }
        return CoordType.valueOf(type.uppercase(Locale.getDefault()))
    }

    /**
     * Forwards each fix and each error to the JS service layer; onStartLocation is ignored.
     */
    private fun startLocationUpdate(coordType: CoordType) {
        //启动定位
        locationManager.startLocation(sdkType!!,
                activity, coordType, object : LocationCallback {
            override fun onLocationResult(location: Location) {
                reportLocation(location)
            }

            override fun onFailure(errMsg: String) {
                FLog.d("LocationModule", "startLocationUpdate failure: $errMsg")
                reportLocationError(errMsg)
            }

            override fun onStartLocation() {
            }
        })
    }

    /**
     * Same forwarding as startLocationUpdate, but through the controller's background start.
     */
    private fun startBackgroundUpdate(coordType: CoordType) {
        locationManager.startBackgroundLocation(sdkType!!, activity, coordType, object : LocationCallback {
            override fun onLocationResult(location: Location) {
                reportLocation(location)
            }

            override fun onFailure(errMsg: String) {
                FLog.d("LocationModule", "startLocationUpdateBackground failure: $errMsg")
                reportLocationError(errMsg)
            }

            override fun onStartLocation() {
            }
        })
    }

    /**
     * callback is null when a scope revocation triggers the stop, and is the stopLocationUpdate
     * caller otherwise; it is passed on to the controller. The scope listener is removed first, so
     * a later scope change cannot trigger a second stop.
     */
    private fun stopLocationUpdate(callback: ICallback?) {
        scopeManager?.unregisterScopeChange()
        if (::locationManager.isInitialized) {
            locationManager.stopLocation(activity, callback)
        }
    }

    private fun reportLocation(location: Location) {
        val json = JSONObject()
        json.put("type", location.coordType)
        json.put("latitude", location.latitude)
        json.put("longitude", location.longitude)
        json.put("speed", location.speed)
        json.put("accuracy", location.accuracy)
        json.put("altitude", location.altitude)
        json.put("verticalAccuracy", location.verticalAccuracy)
        // horizontalAccuracy is filled from the same accuracy value as accuracy.
        json.put("horizontalAccuracy", location.accuracy)

        host.sendToServiceJSBridge(
                "onLocationChange",
                json.toString(),
                0
        )
    }

    /**
     * Errors go out as a separate bridge event that carries only errMsg.
     */
    private fun reportLocationError(errorMessage: String) {
        val json = JSONObject()
        json.put("errMsg", errorMessage)

        host.sendToServiceJSBridge(
                "onLocationChangeError",
                json.toString(),
                0
        )
    }

    /**
     * Decides after a fixed 200 ms on the main thread: the callback gets true when no reply with
     * this check's times has arrived, and false otherwise. Example: requestCounter goes from 0 to
     * 1, another instance with location enabled replies with times 1, the list then holds 1,
     * isBackground is true, and the caller gets false.
     */
    private fun checkLocationBackground(callback: (Boolean) -> Unit) {
        val times = ++requestCounter
        val intent = Intent(CHECK_LOCATION_BACKGROUND)
        intent.putExtra("sender", sender)
        intent.putExtra("times", times)
        activity.sendBroadcast(intent, activity.broadcastPermission())
        MainThreadHandler.getHandler().postDelayed(object : Runnable {
            override fun run() {
                val isBackground = isLocationBackgroundTimesList.contains(times)
                isLocationBackgroundTimesList.remove(times)
                callback(!isBackground)
            }

        }, 200)
    }

    /**
     * The receiver filter and the outgoing broadcasts share these action names, so they must match
     * across every instance.
     */
    companion object {
        const val CHECK_LOCATION_BACKGROUND = "LocationModule.CHECK_LOCATION_BACKGROUND"
        const val IS_LOCATION_BACKGROUND = "LocationModule.IS_LOCATION_BACKGROUND"
    }
}
