/*
 * Context extensions for dp conversion, device type, night and RTL checks, toasts, receiver
 * registration, orientation, localized strings and system bar values. The device type is read from
 * UiModeManager once and cached in a file-level variable that isCar, isTablet, isTelevision and
 * isPhone all share. getStatusBarHeightInPixel rescales the framework dimension when the context's
 * density differs from the system's, then clamps it against bounds based on system density.
 */
package com.syvonix.lib.applet.modules.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * Copies the current configuration, runs block, then writes the copy back with null metrics,
 * undoing configuration edits made in block; if block throws, no restore happens.
 */
internal inline fun <T> Context.createWithConfigurationRestore(block: Context.() -> T): T {
    return with(this) {
        val config = Configuration(resources.configuration)
        block().apply {
            this@createWithConfigurationRestore.resources.updateConfiguration(config, null)
        }
    }
}

/**
 * Converts dp to pixels for this density.
 */
internal fun Context.dp2pixels(dp: Number): Int {
    // toInt truncates toward zero, so 1.5 dp at density 2.75 gives 4.125 and returns 4.
    return dp2pixelsF(dp).toInt()
}

/**
 * Converts dp to pixels for this density.
 */
internal fun Context.dp2pixelsF(dp: Number): Float {
    return dp.toFloat() * resources.displayMetrics.density
}

/**
 * Night mode name of this context's configuration, prefixed with the context's hash code.
 */
internal fun Context.getConfigNightModeName(): String {
    // The hash code tells context instances apart, so two contexts in the same mode give different
    // strings.
    return "ctx(${hashCode()})-${resources.configuration.configNightModeName}"
}

internal fun Context.getDensity(): Float {
    return resources.displayMetrics.density
}

/**
 * Shared by every context, so the first context queried fixes the value for the rest of the
 * process.
 */
private var deviceTypeInternal: Int? = null

// ui mode type of the device, read once and cached
internal val Context.deviceType: Int
    get() {
        if (deviceTypeInternal == null) {
            deviceTypeInternal = (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType
        }
        return deviceTypeInternal!!
    }

internal val Context.isCar: Boolean
    get() = deviceType.isCar

internal inline val Context.isDayMode: Boolean
    get() = !isNightMode

internal fun Context.isHideLandscapeStatusBar(uiConfig: FinAppConfig.UIConfig?): Boolean {
    // True only in landscape, and then when uiConfig is null or asks to hide the landscape status
    // bar.
    return this.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE
            && (uiConfig == null || uiConfig.isHideLandscapeStatusBar)
}

internal inline val Context.isNightMode: Boolean
    get() {
        // The mask keeps only the night bits, so UI_MODE_NIGHT_UNDEFINED counts as not night and
        // isDayMode is true.
        return ((resources.configuration.uiMode
            and Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES)
    }

val Context.isPhone: Boolean
    get() {
        val deviceType = deviceType
        // Phone is the fallback: any type other than car, television or a large-screen normal
        // device counts, including types such as watch or desk.
        return !deviceType.isCar && !deviceType.isTelevision() && !isTablet(deviceType)
    }

@Suppress("MemberVisibilityCanBePrivate")
inline val Context.isRtlMode: Boolean
    get() {
        return (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
    }

internal fun Context.isPermissionDeclared(permission: String): Boolean {
    val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
    // A package that declares no permissions has a null array and yields false.
    return packageInfo.requestedPermissions?.contains(permission) ?: false
}

internal val Context.isTablet: Boolean
    get() = isTablet(deviceType)

val Context.isTelevision: Boolean
    get() = deviceType.isTelevision()

internal fun Context.longToastOnUiThread(text: CharSequence) {
    this.runOnMainThread {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}

/**
 * Contexts that are not an Activity silently do nothing.
 */
internal fun Context.overridePendingTransition(
    enterAnim: Int,
    exitAnim: Int,
) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}

@SuppressLint("UnspecifiedRegisterReceiverFlag")
internal fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    broadcastPermission: String?,
    scheduler: Handler?,
): Intent? {
    // From API 33 a receiver must state whether it is exported; this path always registers it as
    // exported.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_EXPORTED)
    } else {
        registerReceiver(receiver, filter, broadcastPermission, scheduler)
    }
}

internal fun Context.screenOrientation(): Int {
    return if (this is FinAppHomeActivity) {
        // For FinAppHomeActivity the host decides the orientation, and portrait is used when the
        // host or its answer is null.
        host?.orientation() ?: Configuration.ORIENTATION_PORTRAIT
    } else {
        resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    }
}

@Suppress("unused")
internal fun Context.windowWidth(): Int {
    // getRealMetrics measures the whole default display, not this window, including areas under
    // system bars.
    val displayMetrics = DisplayMetrics()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(displayMetrics)
    return displayMetrics.widthPixels
}

internal fun Context.getLocalResString(id: Int, vararg formatArgs: Any): String {
    var result = ""
    try {
        // An Activity resolves strings with its own configuration, such as locale; other contexts
        // prefer the applet activity and fall back to themselves.
        val context: Context =
            if (this is Activity) this else (FinAppEnv.appletActivity ?: this)
        result = context.getString(id, *formatArgs)
    } catch (e: Exception) {
        // Any failure, such as a missing id or mismatched format arguments, is logged and the
        // empty string is returned.
        FLog.d("getLocalResString", "getLocalResString exception, " + e.message)
    }
    return result
}

@Suppress("unused")
internal fun Context.windowHeight(): Int {
    val displayMetrics = DisplayMetrics()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(displayMetrics)
    return displayMetrics.heightPixels
}

internal fun Context.getStatusBarHeightInPixel(): Int {
    val defaultHeight = 0
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        var height = resources.getDimensionPixelSize(resourceId)
        var systemHeight: Int = Resources.getSystem().getDimensionPixelSize(resourceId)
        val displayDensity = resources.displayMetrics.density
        val systemDensity = Resources.getSystem().displayMetrics.density
        // Converts the pixels back to dp and then to system pixels: 66 px at density 3.0 against a
        // system 2.75 gives 60.5, rounded half away from zero to 61.
        if (displayDensity != systemDensity) {
            // systemHeightDp = height / displayDensity
            // PX = systemHeightDp * systemDensity = height / displayDensity * systemDensity

            // fix display adjust
            val pxValue = height * systemDensity / displayDensity
            height = if (pxValue >= 0) (pxValue + 0.5f).toInt() else (pxValue - 0.5f).toInt()
        }
        // Bounds are 20 and 25 dp in system pixels: at density 2.75 they are 55 and 68.75.
        val MIN_STATUS_BAR_HEIGHT_PX = 20 * systemDensity
        val MAX_STATUS_BAR_HEIGHT_PX = 25 * systemDensity

        // A height under 20 dp falls back to the system's own value, and if that is also too
        // small, the 25 dp bound rounded (69 at 2.75) is returned.
        if (height < MIN_STATUS_BAR_HEIGHT_PX) {
            height = systemHeight
        }
        if (height < MIN_STATUS_BAR_HEIGHT_PX) {
            return (MAX_STATUS_BAR_HEIGHT_PX + 0.5f).toInt()
        }
        return height
    }
    // Returned only when the framework has no status_bar_height dimension.
    return defaultHeight
}

internal val Configuration.configNightModeName: String
    get() {
        return ThemeModeUtil.getNightModeString(this.uiMode)
    }

private inline val Int.isCar: Boolean
    get() = this == Configuration.UI_MODE_TYPE_CAR

private inline fun Int.isTelevision(): Boolean {
    return this == Configuration.UI_MODE_TYPE_TELEVISION
}

private fun Context.isTablet(deviceType: Int): Boolean {
    // The infix and binds tighter than >=, so the masked size bits are compared and both LARGE and
    // XLARGE layouts count as tablets.
    return deviceType == Configuration.UI_MODE_TYPE_NORMAL && resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

internal fun Context.getNavBarInteractionMode(): Int {
    val resourceId: Int = resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
    // Returns 0 when the framework defines no such integer resource.
    return if (resourceId > 0) resources.getInteger(resourceId) else 0
}

internal fun Context.longToastOnUiThread(resId: Int) {
    this.runOnMainThread {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
    }
}

/**
 * The text and resource-id overloads differ only in input; these two use the short duration, the
 * long variants above use the long one.
 */
internal fun Context.toastOnUiThread(text: CharSequence) {
    this.runOnMainThread {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}

internal fun Context.toastOnUiThread(resId: Int) {
    this.runOnMainThread {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }
}
