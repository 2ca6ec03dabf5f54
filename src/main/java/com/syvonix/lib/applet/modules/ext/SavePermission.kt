package com.syvonix.lib.applet.modules.ext

import android.app.Activity

/** What saving into the gallery needs: the same asking as [ActivityWindowUtils.requestSavePermission]. */
internal fun requestPermissions(activity: Activity, granted: () -> Unit, denied: (Array<String>) -> Unit, disallowed: () -> Unit) =
    ActivityWindowUtils.requestSavePermission(activity, granted, denied, disallowed)
