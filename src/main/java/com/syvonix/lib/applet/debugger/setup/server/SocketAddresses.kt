package com.syvonix.lib.applet.debugger.setup.server

import com.syvonix.lib.applet.debugger.bridge.ChannelNames

/** The local socket address the inspector server binds for [key] (the name the debugger connects to). */
object SocketAddresses {
    @JvmStatic
    fun createAddress(key: String): String = ChannelNames.forKey(key)
}
