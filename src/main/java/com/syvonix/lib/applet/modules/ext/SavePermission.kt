package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.os.Build
import com.syvonix.lib.applet.modules.permission.askForPermissions

/**
 * Asks what saving into the gallery needs: WRITE_EXTERNAL_STORAGE before Android 11, nothing from
 * it on (granted at once). [denied] gets the refused permissions, [disallowed] runs when the host's
 * settings forbid the SDK to ask.
 */
internal fun requestPermissions(activity: Activity, granted: () -> Unit, denied: (Array<String>) -> Unit, disallowed: () -> Unit) {
    val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else emptyArray()
    askForPermissions(activity, *permissions).onGranted(granted).onDenied(denied).onDisallowByApplet(disallowed).go()
}
