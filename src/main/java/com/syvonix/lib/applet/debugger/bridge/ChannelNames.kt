package com.syvonix.lib.applet.debugger.bridge

import android.os.Process

/** The local socket name of this process's debugger part [key] (as the inspector server binds it). */
object ChannelNames {
    @JvmStatic
    fun forKey(key: String): String = "devtools_remote_${Process.myPid()}$key"
}
