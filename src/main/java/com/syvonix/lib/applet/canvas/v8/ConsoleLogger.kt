package com.syvonix.lib.applet.canvas.v8

import com.syvonix.lib.applet.modules.log.FLog

/**
 * The `console` of a canvas's V8 runtime: what the script logs goes to FLog.
 */
class ConsoleLogger {

    fun log(vararg args: Any?) = FLog.d(TAG, args.joinToString(" "))

    fun info(vararg args: Any?) = FLog.i(TAG, args.joinToString(" "))

    fun warn(vararg args: Any?) = FLog.w(TAG, args.joinToString(" "))

    fun error(vararg args: Any?) = FLog.e(TAG, args.joinToString(" "))

    private companion object {
        const val TAG = "V8Console"
    }
}
