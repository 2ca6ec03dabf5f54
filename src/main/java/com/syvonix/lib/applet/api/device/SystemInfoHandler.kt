/*
 * Gathers device, window, app and settings facts into JSON objects for the system-info APIs,
 * reading them fresh from the host's current activity on each call. Pixel lengths go through dp.
 * getSystemInfo merges the four fact groups into one object and adds a font size.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.webkit.WebSettings
import androidx.core.app.NotificationManagerCompat
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.util.Locale

/**
 * The device, window, app and settings facts that the system-info APIs answer, read from the
 * host's activity. Lengths are in dp (px / density), as the applet's pages measure them.
 */
class SystemInfoHandler(private val host: Host) {

    /**
     * A getter, not a stored value, so each read takes the activity the host holds at that moment.
     */
    private val context: Context get() = host.activity

    private val density: Float get() = context.resources.displayMetrics.density

    /**
     * Truncates toward zero: 1080 px at density 2.75 is 392.7, so 392.
     */
    private fun dp(px: Int): Int = (px / density).toInt()

    private fun statusBarHeight(): Int {
        // Looks up the platform's status bar dimension by name. When no such resource exists the
        // id is 0 and the height is 0.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) dp(context.resources.getDimensionPixelSize(id)) else 0
    }

    /**
     * Only landscape is named; any other orientation reports portrait.
     */
    private fun orientation(): String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    fun getWindowInfo(): JSONObject? {
        val metrics = context.resources.displayMetrics
        val decor = host.activity.window?.decorView
        // A decor view not yet laid out has width and height 0, so the screen size stands in until
        // layout.
        val windowWidth = decor?.width?.takeIf { it > 0 } ?: metrics.widthPixels
        val windowHeight = decor?.height?.takeIf { it > 0 } ?: metrics.heightPixels
        val statusBar = statusBarHeight()
        // The safe area is the whole screen below the status bar. A 2400 px screen at density 2.75
        // is 872 dp, and with a 24 dp status bar its height is 848.
        return JSONObject()
            .put("pixelRatio", density.toDouble())
            .put("screenWidth", dp(metrics.widthPixels))
            .put("screenHeight", dp(metrics.heightPixels))
            .put("windowWidth", dp(windowWidth))
            .put("windowHeight", dp(windowHeight))
            .put("statusBarHeight", statusBar)
            .put("screenTop", 0)
            .put("safeArea", JSONObject()
                .put("left", 0).put("right", dp(metrics.widthPixels))
                .put("top", statusBar).put("bottom", dp(metrics.heightPixels))
                .put("width", dp(metrics.widthPixels)).put("height", dp(metrics.heightPixels) - statusBar))
    }

    /**
     * abi is the first supported ABI, or empty when the list is empty; benchmarkLevel is always
     * -1.
     */
    fun getDeviceInfo(): JSONObject? = JSONObject()
        .put("brand", Build.BRAND)
        .put("model", Build.MODEL)
        .put("system", "Android ${Build.VERSION.RELEASE}")
        .put("platform", "android")
        .put("abi", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
        .put("benchmarkLevel", -1)

    /**
     * The host appId is the Android package name. theme is dark only when the night bits of uiMode
     * say yes.
     */
    fun getAppBaseInfo(): JSONObject? {
        val info = host.finAppInfo
        return JSONObject()
            .put("SDKVersion", info.frameworkVersion.orEmpty())
            .put("enableDebug", host.finAppConfig.isDebugMode)
            .put("host", JSONObject().put("appId", context.packageName))
            .put("language", Locale.getDefault().toString())
            .put("version", info.appVersion.orEmpty())
            .put("theme", if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                == Configuration.UI_MODE_NIGHT_YES) "dark" else "light")
    }

    fun getSystemSetting(): JSONObject? {
        // A missing manager reads as disabled. Reading the Bluetooth state can throw
        // SecurityException, which also gives false.
        val bluetooth = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val location = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        return JSONObject()
            .put("bluetoothEnabled", try { bluetooth?.isEnabled == true } catch (e: SecurityException) { false })
            .put("locationEnabled", location?.isLocationEnabled == true)
            .put("wifiEnabled", wifi?.isWifiEnabled == true)
            .put("deviceOrientation", orientation())
    }

    /**
     * Returns authorized only when every listed permission is granted. With none passed, all() is
     * true, so the result is authorized.
     */
    private fun authorized(vararg permissions: String): String =
        if (permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) "authorized" else "denied"

    /**
     * Which album and Bluetooth permissions are checked depends on the API level.
     * locationReducedAccuracy is true whenever fine location is not granted, even when coarse is.
     */
    fun getAppAuthorizeSetting(): JSONObject? = JSONObject()
        .put("albumAuthorized", authorized(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE))
        .put("bluetoothAuthorized", authorized(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH))
        .put("cameraAuthorized", authorized(Manifest.permission.CAMERA))
        .put("locationAuthorized", authorized(Manifest.permission.ACCESS_COARSE_LOCATION))
        .put("locationReducedAccuracy", context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)
        .put("microphoneAuthorized", authorized(Manifest.permission.RECORD_AUDIO))
        .put("notificationAuthorized",
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "authorized" else "denied")
        .put("phoneCalendarAuthorized", authorized(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))

    /** Every fact of the device, the window, the app and its settings in one object. */
    fun getSystemInfo(): JSONObject? {
        val result = JSONObject()
        // Keys are copied in list order, so a key present in two groups takes the later group's
        // value.
        listOf(getDeviceInfo(), getWindowInfo(), getAppBaseInfo(), getSystemSetting()).forEach { part ->
            part?.keys()?.forEach { key -> result.put(key, part.get(key)) }
        }
        // The font size scales a base of 16: fontScale 1.15 gives 18.4, truncated to 18.
        return result.put("fontSizeSetting", (16 * context.resources.configuration.fontScale).toInt())
    }

    /**
     * Any exception while reading the default user agent yields null instead of an object.
     */
    fun getRendererUserAgent(): JSONObject? = try {
        JSONObject().put("userAgent", WebSettings.getDefaultUserAgent(context))
    } catch (e: Exception) {
        null
    }
}
