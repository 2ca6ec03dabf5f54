package com.syvonix.lib.applet.modules.log_delegate

/**
 * The host's hook on the SDK's log lines. A true result means the host consumed the line. No host
 * hook is installed in this build, so every line goes on to FLog's delegate.
 */
object ObviNexAppletHost {
    @JvmStatic
    fun interceptLog(level: String, tag: String, msg: String): Boolean = false
}
