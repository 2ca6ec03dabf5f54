package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import androidx.core.view.WindowCompat

/**
 * Window set-up of the SDK's own screens, written from its callers: they lay their views out by
 * the window insets themselves, so the window draws behind the system bars.
 */
object ActivityWindowUtils {
    fun prepare(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }
}

fun Int?.orZero(): Int = this ?: 0
