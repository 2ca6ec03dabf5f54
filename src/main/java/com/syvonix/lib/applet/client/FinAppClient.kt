package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build

/**
 * The SDK's entry in the host app's process. This part holds the settings the SDK was started with,
 * and tells which process this is.
 */
object FinAppClient {
    @JvmStatic
    var finAppConfig: FinAppConfig? = null

    /** Applets run in the SDK's `:FinApp` processes; any other process name is not one of them. */
    fun isFinAppProcess(context: Context): Boolean {
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
        else context.applicationInfo.processName
        return name?.contains(":FinApp") == true
    }
}
