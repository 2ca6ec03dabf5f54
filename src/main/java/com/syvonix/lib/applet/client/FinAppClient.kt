package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build

/** The applet SDK's entry. Here only what ShareHost calls: which process this is. */
object FinAppClient {

    /** Applets run in the SDK's `:FinApp` processes; any other process name is not one of them. */
    fun isFinAppProcess(context: Context): Boolean {
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
        else context.applicationInfo.processName
        return name?.contains(":FinApp") == true
    }
}
