package com.syvonix.lib.applet.main

import android.app.Activity
import android.os.Build
import android.webkit.WebView
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Gives the process's web views their own data folder (cookies, storage, cache), named by a
 * suffix, so that applets of different stores do not share it.
 */
object WebViewDataDirectoryUtils {
    private const val TAG = "WebViewDataDirectory"

    /**
     * Android takes the suffix only before the process first uses a WebView; later it refuses, and
     * the folder stays as it was.
     */
    @JvmStatic
    fun setDataDirectorySuffix(activity: Activity, suffix: String?, disableTbs: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || suffix.isNullOrBlank()) return
        try {
            WebView.setDataDirectorySuffix(suffix)
        } catch (e: Exception) {
            FLog.e(TAG, "setDataDirectorySuffix($suffix) of ${activity.localClassName}, disableTbs=$disableTbs", e)
        }
    }
}
