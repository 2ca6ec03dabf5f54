/*
 * After the app service loads the packages' scripts, logs the returned value, marks navigation
 * ready, then dispatches any pending app route.
 */
package com.syvonix.lib.applet.page

import android.webkit.ValueCallback
import com.syvonix.lib.applet.modules.log.FLog

internal class ScriptResultCallback(private val runnable: SuccessRunnable) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        FLog.d("PageCore", String.format("notifyServiceLoadPackageJs, %s", value))
        PageCore.setNavigationReady(runnable.callback.loader.pageCore, true)
        PageCore.dispatchPendingAppRouteOf(runnable.callback.loader.pageCore)
    }
}
