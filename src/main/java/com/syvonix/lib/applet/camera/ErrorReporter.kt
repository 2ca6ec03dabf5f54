package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.modules.log.FLog

/** Logs a fault its caller steps around (a view or service that was not there). Written from its callers. */
object ErrorReporter {
    @JvmStatic
    fun report(message: String) {
        FLog.e("ErrorReporter", message)
    }
}
