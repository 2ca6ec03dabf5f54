/*
 * Exposes device location, map point picking, map detail viewing and offscreen map snapshots to
 * Flutter over the "yy_location" method channel. A locate request runs a Baidu LocationClient with
 * high accuracy when fine permission is granted, falls back once to battery-saving mode, and is
 * bounded by a per-stage timer and an overall hard deadline. The callers of one locate request
 * share a single fix: the first caller is held in pendingResult, later ones queue in waiters, and
 * every reply drains both. requestSeq is the generation counter checked by listeners and timers,
 * so callbacks from a cancelled or superseded request do nothing. Replies are always delivered on
 * the main looper.
 */
package location.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.obsavel.location.location.MapSelectedActivity
import com.obsavel.location.location.MapSelectActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts as both the Flutter plugin and the activity-result and permission-result listener, so one
 * instance holds all state for locating and picking; it needs an attached activity for anything
 * beyond the permission and service checks.
 */
class YyLocationPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.RequestPermissionsResultListener,
    PluginRegistry.ActivityResultListener {
    private lateinit var channel: MethodChannel
    private var context: Context? = null
    private var activity: Activity? = null
    private var binding: ActivityPluginBinding? = null
    /**
     * The first caller of an in-flight locate request; non-null means a request is running, and
     * later callers go to waiters instead of starting another client.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * The caller waiting on the map picker activity; at most one picker can be open at a time.
     */
    private var pendingPickResult: MethodChannel.Result? = null
    private var locationClient: LocationClient? = null
    private var locationListener: BDAbstractLocationListener? = null
    /**
     * Timer for the current client stage (COLLECT_WINDOW_MS); each startClient call replaces it,
     * so it restarts on the coarse fallback.
     */
    private var stageTimeout: Runnable? = null
    private var hardDeadline: Runnable? = null
    /**
     * Generation number: scheduleHardDeadline increments it to start a request and cancelLocate
     * increments it to void one, so a runnable or listener holding an older value returns early.
     */
    private var requestSeq = 0

    private var privacyAgreed = false
    /**
     * Set only after a successful SDK initialization, so a failed attempt is retried by the next
     * map call.
     */
    private var sdkInitialized = false
    private var mapApiKey = DEFAULT_WGS_KEY
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Extra callers that asked for a location while one was already in flight; they get the same
     * success or error as pendingResult.
     */
    private val waiters = mutableListOf<MethodChannel.Result>()

    /**
     * Collects pendingResult first and then the queued waiters, and clears both, so each caller is
     * answered exactly once and a new request can start right away; with nothing pending it
     * returns an empty list.
     */
    private fun drainWaiters(): List<MethodChannel.Result> {
        val list = ArrayList<MethodChannel.Result>(waiters.size + 1)
        pendingResult?.let { list.add(it) }
        pendingResult = null
        list.addAll(waiters)
        waiters.clear()
        return list
    }

    companion object {
        private const val REQUEST_CODE = 5001027
        private const val MAP_SELECT_REQUEST_CODE = 1012
        /**
         * The overall limit equals two collect windows (8000 + 8000 ms), enough for a fine stage
         * followed by one coarse fallback stage. Time spent on the permission dialog also counts,
         * because the deadline starts before it.
         */
        private const val HARD_DEADLINE_MS = 16000L
        private const val COLLECT_WINDOW_MS = 8000L
        private const val DEFAULT_WGS_KEY = "YOUR_BAIDU_MAP_API_KEY"
    }

    /**
     * Initializes the map SDK with the application context and the current mapApiKey; after the
     * first success it returns at once, so a key passed by a later "init" call is not applied to
     * the map SDK.
     */
    private fun initMapSdk(ctx: Context): Boolean {
        if (sdkInitialized) return true
        return try {
            SDKInitializer.setAgreePrivacy(ctx.applicationContext, true)
            SDKInitializer.initialize(ctx.applicationContext)
            SDKInitializer.setApiKey(mapApiKey)
            sdkInitialized = true
            true
        } catch (_: Exception) {
            false
        }
    }

    private val permissions = arrayOf(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "yy_location")
        channel.setMethodCallHandler(this)
    }

    /**
     * Stops any running location client so it does not keep delivering fixes after the channel's
     * handler is removed.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopClient()
        channel.setMethodCallHandler(null)
        context = null
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "init" -> {
                // A missing apiKey falls back to DEFAULT_WGS_KEY. agreePrivacy sets the location
                // SDK's privacy consent only once; the key itself is used later by initMapSdk.
                mapApiKey = call.argument<String>("apiKey") ?: DEFAULT_WGS_KEY
                agreePrivacy(mapApiKey)
                result.success(null)
            }
            "isAuthorized" -> result.success(hasAnyLocationPermission())
            "isLocationServiceEnabled" -> result.success(isLocationServiceEnabled())
            "isDenied" -> result.success(false)
            "getLocationToApp" -> requestLocation(result)
            "captureMapSnapshot" -> captureSnapshot(call, result)
            "cancelLocate" -> {
                // The cancel call itself always succeeds, while any in-flight locate callers
                // receive an error carrying this reason.
                cancelLocate("定位已取消")
                result.success(null)
            }

            "openLocationServiceSettings" -> {
                openLocationSettings()
                result.success(null)
            }
            "openSettings" -> {
                openAppSettings()
                result.success(null)
            }
            "openMapSelect" -> openMapSelect(call, result)
            "openMapDetail" -> openMapDetail(call, result)
            else -> result.notImplemented()
        }
    }

    // 成功：广播给所有排队者并清空（注意 replySuccess 自带 drain）
    private fun replySuccess(argument: Map<String, Any?>) {
        // Listener callbacks can arrive off the main thread; replies are marshalled to the main
        // looper, where Flutter results are answered and where the shared timer and waiter state
        // are touched.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            replyAllSuccess(argument)
        } else {
            mainHandler.post { replyAllSuccess(argument) }
        }
    }

    /**
     * Cancels both timers before draining, so neither the hard deadline nor the stage timeout can
     * fire a second reply for the same request.
     */
    private fun replyAllSuccess(argument: Map<String, Any?>) {
        cancelHardDeadline()
        cancelStageTimeout()
        val list = drainWaiters()
        for (r in list) {
            try {
                r.success(argument)
            } catch (e: Exception) {
                Log.e("YyLocation", "replySuccess failed", e)
            }
        }
    }

    // 失败：广播错误给所有排队者并清空
    private fun replyError(
        errorCode: String,
        errorMessage: String,
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            replyAllError(errorCode, errorMessage)
        } else {
            mainHandler.post { replyAllError(errorCode, errorMessage) }
        }
    }

    /**
     * Mirrors replyAllSuccess: it clears the timers, drains every caller and sends each the same
     * error, and it logs any caller that throws without skipping the rest.
     */
    private fun replyAllError(
        errorCode: String,
        errorMessage: String,
    ) {
        cancelHardDeadline()
        cancelStageTimeout()
        val list = drainWaiters()
        for (r in list) {
            try {
                r.error(errorCode, errorMessage, null)
            } catch (e: Exception) {
                Log.e("YyLocation", "replyError failed", e)
            }
        }
    }

    /**
     * Starts or joins a location request. The first caller starts the hard deadline and then
     * either locates or asks for permission; callers arriving while it runs only join the queue.
     */
    private fun requestLocation(result: MethodChannel.Result) {
        val act = activity

        if (act == null || act.isFinishing || act.isDestroyed) {
            result.error("-1", "Activity 不可用", null)
            return
        }

        // Joining the queue schedules no second deadline and starts no second client; the queued
        // caller is answered with the first request's outcome.
        if (pendingResult != null) {
            waiters.add(result)
            Log.i("YyLocation", "locate already in flight, queue extra waiter")
            return
        }
        pendingResult = result

        // The location SDK needs privacy consent before a client is created, so consent is set
        // here with the default key if init was never called.
        if (!privacyAgreed) agreePrivacy(DEFAULT_WGS_KEY)

        // Scheduling first advances requestSeq, so startClient, which runs later, captures the new
        // generation number.
        scheduleHardDeadline()
        val r = pendingResult
        // The posted block runs in a later main-loop turn; if the request was cancelled or
        // answered meanwhile, pendingResult is no longer r and nothing starts.
        mainHandler.post { if (pendingResult != r) return@post
            if (hasAnyLocationPermission()) startLocate() else ActivityCompat.requestPermissions(act, permissions, REQUEST_CODE)
        }
    }

    // 取消当前定位：作废序号，停止客户端并回复等待者
    private fun cancelLocate(reason: String) {
        // Bumping the sequence before stopping the client makes any fix or timer already posted
        // for the old request return without replying.
        requestSeq++
        cancelHardDeadline()
        cancelStageTimeout()
        stopClient()
        if (pendingResult != null) {
            replyError("-1", reason)
        }
    }

    private fun failOrFallback(
        fallbackToCoarse: Boolean,
        msg: String,
    ) {
        // Falls back only while a caller is still waiting. The retry passes fallbackToCoarse =
        // false, so a request gets at most one fallback, and a failure in battery-saving mode goes
        // straight to an error.
        if (fallbackToCoarse && pendingResult != null) {
            startClient(LocationClientOption.LocationMode.Battery_Saving, fallbackToCoarse = false)
        } else {
            replyError("-1", msg)
        }
    }

    private fun scheduleHardDeadline() {
        cancelHardDeadline()
        // Example: if requestSeq is 4, this request becomes 5. A cancelLocate call moves it to 6,
        // so the runnable below sees 5 != 6 and returns without replying.
        val thisSeq = ++requestSeq
        hardDeadline =
            Runnable {
                // When the runnable belongs to the current request, it stops the client and fails
                // all callers even if a fallback stage is still collecting.
                if (thisSeq != requestSeq) return@Runnable
                android.util.Log.w("YyLocation", "locate hard deadline hit, force fail")
                cancelStageTimeout()
                // 确保客户端已停（并清引用）
                stopClient()
                replyError("-1", "定位超时")
            }.also { mainHandler.postDelayed(it, HARD_DEADLINE_MS) }
    }

    private fun cancelHardDeadline() {
        hardDeadline?.let { mainHandler.removeCallbacks(it) }
        hardDeadline = null
    }

    private fun cancelStageTimeout() {
        stageTimeout?.let { mainHandler.removeCallbacks(it) }
        stageTimeout = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != REQUEST_CODE) return false
        // Any single granted permission is enough (coarse alone counts), and startLocate then
        // picks the mode. The listener returns true for this request code so other listeners do
        // not handle it.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            startLocate()
        } else {
            replyError("-1", "用户拒绝了部分权限")
        }
        return true
    }

    private fun startLocate() {
        // Fine permission selects high accuracy with a coarse fallback allowed; coarse-only
        // permission starts directly in battery-saving mode, so no fallback is left.
        val mode =
            if (hasFineLocationPermission()) {
                LocationClientOption.LocationMode.Hight_Accuracy
            } else {
                LocationClientOption.LocationMode.Battery_Saving
            }
        startClient(mode, fallbackToCoarse = hasFineLocationPermission())
    }

    private fun startClient(
        mode: LocationClientOption.LocationMode,
        fallbackToCoarse: Boolean,
    ) {
        // Without a context, every waiting caller gets an error rather than being left waiting.
        val ctx = context ?: return replyError("-1", "Context 不可用")
        // Reads the generation number without incrementing it, so the fallback stage shares the
        // same number as the stage it replaces, and a later cancel voids both.
        val thisSeq = requestSeq

        try {
            cancelStageTimeout()
            // Any previous stage's timer and client are torn down first, so exactly one client and
            // one stage timer exist per request at a time.
            stopClient()
            locationClient = LocationClient(ctx)

            locationClient?.locOption =
                LocationClientOption().apply {
                    setOpenGps(true)
                    setCoorType("bd09ll")
                    // Asks for a fix every 1000 ms. Fixes rejected by the listener (interim types,
                    // invalid coordinates, null) just wait for the next one, until a fix is
                    // accepted or the stage timer fires.
                    setScanSpan(1_000)
                    setIgnoreKillProcess(true)
                    SetIgnoreCacheException(true)
                    setIsNeedAddress(true)
                    setIsNeedLocationDescribe(true)
                    locationMode = mode
                    setIsNeedAltitude(true)
                    setFirstLocType(LocationClientOption.FirstLocType.SPEED_IN_FIRST_LOC)
                }

            // Shared between this stage's listener and its stage timer; whichever claims it first
            // acts, and the other returns, so one stage cannot both succeed and time out.
            val done = AtomicBoolean(false)

            locationListener = LocateListener(thisSeq, this, done, fallbackToCoarse)

            locationListener?.let { locationClient?.registerLocationListener(it) }

            locationClient?.start()

            // The timer fires COLLECT_WINDOW_MS after the client starts. If the listener has not
            // claimed done by then, it stops the client and either falls back or fails.
            stageTimeout =
                Runnable {
                    if (thisSeq != requestSeq) return@Runnable
                    if (!done.compareAndSet(false, true)) return@Runnable
                    android.util.Log.w("YyLocation", "locate stage timeout mode=$mode fallback=$fallbackToCoarse")
                    // The stop and the fallback run in a later main-loop turn, after this runnable
                    // has returned.
                    mainHandler.post {
                        stopClient()
                        failOrFallback(fallbackToCoarse, "定位超时")
                    }
                }.also { mainHandler.postDelayed(it, COLLECT_WINDOW_MS) }
        } catch (e: Exception) {
            stopClient()
            replyError("-1", e.message ?: "定位异常")
        }
    }

    /**
     * Used for cancel, replacement, timeout and success alike. Exceptions from unregistering or
     * stopping are swallowed, so cleanup never turns into an error for the caller.
     */
    private fun stopClient() {
        val c = locationClient
        val l = locationListener
        locationClient = null // 抢占，确保只 stop 一次
        locationListener = null

        if (c != null) {
            if (l != null) {
                try {
                    c.unRegisterLocationListener(l)
                } catch (_: Exception) {
                }
            }
            try {
                c.stop()
            } catch (t: Throwable) {
                android.util.Log.w("YyLocation", "LocationClient.stop swallowed", t)
            }
        }
    }

    /**
     * If setting consent throws, privacyAgreed stays false and the next init or locate call tries
     * again.
     */
    private fun agreePrivacy(apiKey: String) {
        if (!privacyAgreed) {
            try {
                LocationClient.setAgreePrivacy(true)
                privacyAgreed = true
            } catch (_: Exception) {
            }
        }
    }

    private fun isAuthErrorCode(code: Int): Boolean {
        // 鉴权失败类定位结果码
        return code == 501 || code == 502 || code == 505 || code == 506
    }

    private fun hasAnyLocationPermission(): Boolean {
        // Prefers the application context and falls back to the activity; with neither it reports
        // no permission.
        val ctx = context ?: activity ?: return false
        val fine =
            ContextCompat.checkSelfPermission(
                ctx,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        val coarse =
            ContextCompat.checkSelfPermission(
                ctx,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Checks in tiers: the platform's location switch on API 28 and above, then the secure
     * LOCATION_MODE setting, then whether the GPS, network or passive provider is enabled. Any
     * tier that reports on returns true.
     */
    private fun isLocationServiceEnabled(): Boolean {
        val ctx = context ?: activity ?: return false
        val loc = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false

        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                if (loc.isLocationEnabled) return true
            }
            val mode =
                Settings.Secure.getInt(
                    ctx.contentResolver,
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF,
                )
            if (mode != Settings.Secure.LOCATION_MODE_OFF) return true

            // 最后再尝试 provider 判定
            loc.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                loc.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                loc.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
        } catch (_: Exception) {
            // If the setting lookup throws, only the GPS and network providers decide, and a
            // second failure reports the service as off.
            try {
                loc.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    loc.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Only these four fix types end a request; every other locType keeps the client collecting
     * until a fix is accepted or the stage timer fires.
     */
    private fun isSuccessType(locType: Int) =
        locType == BDLocation.TypeGpsLocation ||
            locType == BDLocation.TypeNetWorkLocation ||
            locType == BDLocation.TypeOffLineLocation ||
            locType == BDLocation.TypeCacheLocation

    private fun isValidCoordinate(
        lat: Double,
        lng: Double,
    ): Boolean {
        // Examples: (0.0, 0.0) is rejected as a near-zero placeholder, (91.0, 10.0) is out of
        // range, and (30.5, 104.0) passes every check.
        if (lat.isNaN() || lng.isNaN() || lat.isInfinite() || lng.isInfinite()) return false

        // 常见“无效占位”
        if (kotlin.math.abs(lat) < 1e-6 && kotlin.math.abs(lng) < 1e-6) return false

        // 范围校验
        if (lat < -90.0 || lat > 90.0) return false
        if (lng < -180.0 || lng > 180.0) return false

        return true
    }

    private fun hasFineLocationPermission(): Boolean {
        val ctx = context ?: activity ?: return false
        return ContextCompat.checkSelfPermission(
            ctx,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * If the location settings screen cannot be opened, the app details screen is tried instead.
     */
    private fun openLocationSettings() {
        val act = activity ?: return
        try {
            act.startActivity(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        } catch (_: Exception) {
            openAppSettings()
        }
    }

    /**
     * Opens this app's details page in system settings, identified by its package name, and falls
     * back to the location settings screen if that fails.
     */
    private fun openAppSettings() {
        val act = activity ?: return
        try {
            act.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", act.packageName, null),
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
            )
        } catch (_: Exception) {
            openLocationSettings()
        }
    }

    /**
     * Both result listeners are registered here, so permission and picker results reach the plugin
     * only while an activity is attached.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        this.binding = binding
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        binding?.removeRequestPermissionsResultListener(this)
        binding?.removeActivityResultListener(this)
        binding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        this.binding = binding
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    /**
     * A configuration change clears the activity and listeners until
     * onReattachedToActivityForConfigChanges restores them; locate and map calls made in between
     * fail with "Activity 不可用".
     */
    override fun onDetachedFromActivityForConfigChanges() {
        binding?.removeRequestPermissionsResultListener(this)
        binding?.removeActivityResultListener(this)
        binding = null
        activity = null
    }

    /**
     * Launches the detail screen and answers success as soon as the activity starts, without
     * waiting for it to close. Missing arguments are passed as empty strings.
     */
    private fun openMapDetail(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val act = activity
        if (act == null || act.isFinishing || act.isDestroyed) {
            result.error("-1", "Activity 不可用", null)
            return
        }
        if (!initMapSdk(act)) {
            result.error("-1", "地图 SDK 初始化失败", null)
            return
        }

        try {
            val intent = Intent(act, MapSelectedActivity::class.java)
            intent.putExtra("init_latLng", call.argument<String?>("desLatitude") ?: "")
            intent.putExtra("init_longitude", call.argument<String?>("desLongitude") ?: "")
            intent.putExtra("current_latLng", call.argument<String?>("currentLatitude") ?: "")
            intent.putExtra("current_longitude", call.argument<String?>("currentLongitude") ?: "")
            intent.putExtra("city", call.argument<String?>("city") ?: "")
            intent.putExtra("address", call.argument<String?>("address") ?: "")
            intent.putExtra("sematicDescription", call.argument<String?>("sematicDescription") ?: "")
            act.startActivity(intent)
            result.success(null)
        } catch (e: Exception) {
            result.error("-1", e.message ?: "打开地图详情失败", null)
        }
    }

    private fun openMapSelect(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val act = activity
        if (act == null || act.isFinishing || act.isDestroyed) {
            result.error("-1", "Activity 不可用", null)
            return
        }
        // A second picker call fails at once rather than replacing the stored result, which would
        // leave the first caller unanswered.
        if (pendingPickResult != null) {
            result.error("-1", "地图选点进行中", null)
            return
        }
        if (!initMapSdk(act)) {
            result.error("-1", "地图 SDK 初始化失败", null)
            return
        }

        val lat = call.argument<String>("latitude") ?: ""
        val lng = call.argument<String>("longitude") ?: ""
        val city = call.argument<String>("city") ?: ""
        // Defaults to true, which sends INIT_TYPE_IMAGE; false sends INIT_TYPE_NOT_IMAGE.
        val needSnapshot = call.argument<Boolean>("isNeedSnapshot") ?: true

        val intent =
            Intent(act, MapSelectActivity::class.java).apply {
                putExtra("init_latLng", lat)
                putExtra("init_longitude", lng)
                putExtra("init_city", city)
                putExtra(
                    "INIT_TYPE",
                    if (needSnapshot) "INIT_TYPE_IMAGE" else "INIT_TYPE_NOT_IMAGE",
                )
            }
        pendingPickResult = result
        act.startActivityForResult(intent, MAP_SELECT_REQUEST_CODE)
    }

    /**
     * Returns true for the picker's request code even when no caller is waiting, so no other
     * listener receives that result.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        if (requestCode != MAP_SELECT_REQUEST_CODE) return false
        val r = pendingPickResult ?: return true
        pendingPickResult = null

        // A cancelled picker, or one that returned no data, is reported as success with null
        // rather than as an error.
        if (resultCode != Activity.RESULT_OK || data == null) {
            r.success(null)
            return true
        }

        // Coordinates are sent as strings; a missing extra defaults to 0.0 and becomes "0.0", and
        // missing text fields become empty strings.
        r.success(
            hashMapOf(
                "latitude" to data.getDoubleExtra("latitude", 0.0).toString(),
                "longitude" to data.getDoubleExtra("longitude", 0.0).toString(),
                "province" to (data.getStringExtra("province") ?: ""),
                "city" to (data.getStringExtra("city") ?: ""),
                "area" to (data.getStringExtra("district") ?: ""),
                "adCode" to (data.getStringExtra("adCode") ?: ""),
                "address" to (data.getStringExtra("address") ?: ""),
                "sematicDescription" to (data.getStringExtra("sematicDescription") ?: ""),
                // The picker passes only the image's path: its bytes could overflow the result's binder transaction.
                "base64Str" to (data.getStringExtra("imagePath")?.let { Base64.encodeToString(File(it).readBytes(), Base64.NO_WRAP) } ?: ""),
                "imagePath" to (data.getStringExtra("imagePath") ?: ""),
            ),
        )
        return true
    }

    /**
     * Every failure path answers success(null), so the Dart side sees a null result instead of an
     * error: unparsable or missing coordinates, an unavailable activity, or a failed SDK init.
     */
    private fun captureSnapshot(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val latStr = call.argument<String>("latitude")
        val lngStr = call.argument<String>("longitude")

        val lat = latStr?.toDoubleOrNull()
        val lng = lngStr?.toDoubleOrNull()
        val act = activity
        if (lat == null || lng == null || latStr == null || lngStr == null || act == null || act.isFinishing || act.isDestroyed) {
            result.success(null)
            return
        }
        if (!initMapSdk(act)) {
            result.success(null)
            return
        }

        showSnapshotMap(act, lat, lng, latStr, lngStr, result)
    }

    private fun showSnapshotMap(
        act: Activity,
        lat: Double,
        lng: Double,
        latStr: String,
        lngStr: String,
        result: MethodChannel.Result,
    ) {
        // With no decor view to host the map, the call ends with a null result.
        val rootLayout = act.window?.decorView as? ViewGroup ?: return result.success(null)
        val handler = Handler(Looper.getMainLooper())
        val done = AtomicBoolean(false)
        var mapView: MapView? = null

        // The compareAndSet lets only the first caller among the snapshot callback, the error
        // paths and the 4000 ms deadline remove and destroy the map view and answer the result.
        fun finish(resultMap: Map<String, Any>?) {
            if (!done.compareAndSet(false, true)) return
            mapView?.let { mv ->
                try {
                    rootLayout.removeView(mv)
                } catch (_: Exception) {
                }
                try {
                    mv.onDestroy()
                } catch (_: Exception) {
                }
            }
            mapView = null
            result.success(resultMap)
        }

        // If the map never loads or never yields a bitmap, this answers null after 4000 ms.
        val hardDeadline = Runnable { finish(null) }
        var mapLoaded = false

        // Does nothing once the call has finished, because finish sets done and nulls mapView;
        // this keeps a late render callback from snapshotting a destroyed view.
        fun takeSnapshot() {
            if (done.get() || mapView == null) return
            try {
                mapView!!.map.snapshot { bitmap ->
                    if (bitmap == null) return@snapshot finish(null)
                    try {
                        val file = File(act.cacheDir, "yy_map_snap_${System.currentTimeMillis()}.png")
                        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        finish(
                            hashMapOf(
                                "path" to file.absolutePath,
                                "width" to bitmap.width,
                                "height" to bitmap.height,
                                "latitude" to latStr,
                                "longitude" to lngStr,
                            ),
                        )
                    } catch (_: Exception) {
                        finish(null)
                    }
                }
            } catch (_: Exception) {
                finish(null)
            }
        }

        try {
            mapView =
                MapView(act).apply {
                    layoutParams = FrameLayout.LayoutParams(600, 360)
                    // A 600x360 view is attached and resumed so the map actually renders, while
                    // being shifted 10000 px left keeps it off screen.
                    translationX = -10000f
                }
            rootLayout.addView(mapView)
            mapView!!.onResume()

            val point = LatLng(lat, lng)
            mapView!!.map.apply {
                // Zoom level 17 is centered on the requested point. The marker's anchor (0.5, 1.0)
                // puts the pin's bottom tip on that point.
                setMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, 17f))
                addOverlay(
                    MarkerOptions()
                        .position(point)
                        .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap()))
                        .anchor(0.5f, 1.0f),
                )
                // After the map loads, the snapshot waits 800 ms so tiles can draw; a render
                // callback after loading can take the snapshot sooner, and done makes whichever
                // comes second do nothing.
                setOnMapLoadedCallback {
                    mapLoaded = true
                    handler.postDelayed({ takeSnapshot() }, 800)
                }
                setOnMapRenderCallbadk {
                    if (mapLoaded) takeSnapshot()
                }
            }

            // The deadline is posted only after setup succeeds; the catch path removes it and
            // answers null at once.
            handler.postDelayed(hardDeadline, 4000)
        } catch (_: Exception) {
            handler.removeCallbacks(hardDeadline)
            finish(null)
        }
    }

    /**
     * Draws a 64x84 pin. With cx = 32 and r = 28, the red circle is centered at (32, 32), and its
     * tail runs from about (13.8, 47.4) down to the tip at (32, 80) and back to (50.2, 47.4). A
     * white dot of radius about 10.6 sits in the center, and the tip stays 4 px above the bottom
     * edge.
     */
    private fun createMarkerBitmap(): Bitmap {
        val w = 64
        val h = 84
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        val cx = w / 2f
        val r = cx - 4f
        paint.color = 0xFFE12010.toInt()
        val path =
            android.graphics.Path().apply {
                addCircle(cx, cx, r, android.graphics.Path.Direction.CW)
                moveTo(cx - r * 0.65f, cx + r * 0.55f)
                lineTo(cx, h - 4f)
                lineTo(cx + r * 0.65f, cx + r * 0.55f)
                close()
            }
        canvas.drawPath(path, paint)
        paint.color = android.graphics.Color.WHITE
        canvas.drawCircle(cx, cx, r * 0.38f, paint)
        return bitmap
    }

    /**
     * Created per client stage with that stage's sequence number, done flag and fallback choice,
     * so the fix callbacks of a replaced stage cannot answer a newer request.
     */
    private class LocateListener(
        private val seq: Int,
        private val plugin: YyLocationPlugin,
        private val done: AtomicBoolean,
        private val fallback: Boolean,
    ) : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            // Checked first so that fixes from a stopped or cancelled request are ignored
            // entirely.
            if (seq != plugin.requestSeq) return
            if (location == null) {
                android.util.Log.w("YyLocation", "locate null BDLocation, wait…")
                return
            }
            // An authentication-failure code ends the stage at once instead of waiting for the
            // stage timer, then falls back to battery-saving mode or fails, as fallback allows.
            if (plugin.isAuthErrorCode(location.locType)) {
                android.util.Log.w("YyLocation", "locate AUTH_FAIL locType=${location.locType}, fallback or fail")
                if (!done.compareAndSet(false, true)) return
                plugin.cancelStageTimeout()
                plugin.mainHandler.post {
                    if (seq != plugin.requestSeq) return@post
                    plugin.stopClient()
                    plugin.failOrFallback(fallback, "定位鉴权失败 locType=${location.locType}")
                }
                return
            }
            // 非成功类结果：继续等待下一次回调
            if (!plugin.isSuccessType(location.locType)) {
                android.util.Log.w("YyLocation", "locate interim locType=${location.locType}, wait for next fix")
                return
            }
            if (!plugin.isValidCoordinate(location.latitude, location.longitude)) {
                android.util.Log.w("YyLocation", "locate invalid coords locType=${location.locType}, wait…")
                return
            }
            // Only the first acceptable fix claims done; repeated fixes from the 1000 ms scan are
            // dropped.
            if (!done.compareAndSet(false, true)) return
            plugin.cancelStageTimeout()

            android.util.Log.i(
                "YyLocation",
                "locate ok locType=${location.locType} lat=${location.latitude} lng=${location.longitude} city=${location.city}",
            )

            val payload =
                hashMapOf(
                    "info" to
                        hashMapOf(
                            "province" to (location.province ?: ""),
                            "city" to (location.city ?: ""),
                            "county" to (location.district ?: ""),
                            "address" to (location.addrStr ?: ""),
                            "adCode" to (location.adCode ?: ""),
                            "cityCode" to (location.cityCode ?: ""),
                            "countryCode" to (location.countryCode ?: ""),
                        ),
                    "longitude" to location.longitude.toString(),
                    "latitude" to location.latitude.toString(),
                )
            // The sequence is checked again on the main thread, because a cancel may land between
            // this callback and the posted block; stopping before replying ends the repeating
            // scan.
            plugin.mainHandler.post {
                if (seq != plugin.requestSeq) return@post
                plugin.stopClient()
                plugin.replySuccess(payload)
            }
        }
    }
}
