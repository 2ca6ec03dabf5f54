package com.syvonix.lib.applet.modules.permission

import android.content.Context
import android.content.pm.PackageManager

/** True when every one of [permissions] is granted to the app. */
fun Context.isPermissionGranted(vararg permissions: String): Boolean =
    permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
