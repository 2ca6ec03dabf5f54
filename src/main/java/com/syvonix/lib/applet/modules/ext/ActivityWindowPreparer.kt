package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

/**
 * Window set-up of the SDK's own screens, written from its callers: they lay their views out by
 * the window insets themselves, so the window draws behind the system bars.
 */
object ActivityWindowUtils {
    fun prepare(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /** Before a screen makes its status bar translucent: its views go behind the bars too. */
    fun prepareStatusBar(activity: Activity) {
        prepare(activity)
    }

    /** After: the status bar shows what is under it, with no colour of its own. */
    fun restoreStatusBar(activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Saving to the gallery: below Android 10 (R) the write permission is asked for ([denied] with the
     * refused ones, [disabled] when the host forbids asking); from R on, [granted] runs at once.
     */
    fun requestSavePermission(activity: Activity, granted: () -> Unit, denied: (Array<String>) -> Unit, disabled: () -> Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) return granted()
        com.syvonix.lib.applet.modules.permission.askForPermissions(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .onGranted(granted).onDenied(denied).onDisallowByApplet(disabled).go()
    }

    /** A screen's back press; no listener of the SDK screens' back presses is in any file yet. */
    fun notifyBackPressed(activity: Activity) {
    }
}

fun Int?.orZero(): Int = this ?: 0
val Long?.orZero: Long get() = this ?: 0
