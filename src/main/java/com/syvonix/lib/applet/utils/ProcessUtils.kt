package com.syvonix.lib.applet.utils

import android.app.Application
import android.content.Context

/**
 * Which of the app's processes this is.
 */
object ProcessUtils {
    /** True in the app's main process (named after its package). */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean = Application.getProcessName() == context.packageName
}
