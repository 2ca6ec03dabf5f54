package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Writes an applet's performance entries to the SDK's log, where the host's log hook sees them.
 */
object LogDelegateManager {
    private const val TAG = "LogDelegate"

    @JvmStatic
    fun insert(finAppInfo: FinAppInfo, performance: Performance) {
        FLog.d(TAG, "${finAppInfo.appId} performance ${gSon.toJson(performance)}")
    }
}
