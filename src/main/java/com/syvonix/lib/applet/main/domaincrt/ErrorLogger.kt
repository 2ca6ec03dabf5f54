/*
 * Logs framework fetch failures at debug level, as AppletInfoHandler's error callback.
 */
package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.modules.log.FLog

private const val TAG = "CheckUpdateState"

internal object ErrorLogger : Function2<String, Int, Unit> {
    override fun invoke(message: String, code: Int) {
        FLog.d(TAG, "getFramework failed : $message $code")
    }
}
