package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.sdk.api.AppletGrayVersionHandler
import com.syvonix.lib.applet.sdk.api.IAppletHandler

/**
 * The SDK's entry in the host app's process. This part holds the settings the SDK was started with,
 * and tells which process this is.
 */
object FinAppClient {
    @JvmStatic
    var finAppConfig: FinAppConfig? = null

    @JvmStatic
    var application: Application? = null

    /** The host's handler of applet requests. */
    @JvmStatic
    lateinit var appletHandler: IAppletHandler

    /** The host's source of gray-release configs, if it gives one. */
    @JvmStatic
    var grayVersionHandler: AppletGrayVersionHandler? = null

    /** Applets run in the SDK's `:FinApp` processes; any other process name is not one of them. */
    fun isFinAppProcess(context: Context): Boolean {
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
        else context.applicationInfo.processName
        return name?.contains(":FinApp") == true
    }
}
