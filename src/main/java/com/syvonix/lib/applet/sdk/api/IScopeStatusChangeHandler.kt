/*
 * Callback contract for scope status changes, plus a lookup that chooses which configuration
 * supplies the implementing class name, based on the process the caller runs in.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

interface IScopeStatusChangeHandler {

    fun onScopeStatusChange(
        context: Context,
        appId: String,
        scope: String,
        status: AppletScopeBean.Status
    )


    companion object {
        private const val TAG = "IScopeStatusChangeHandler"
        internal fun getInstance(context: Context): IScopeStatusChangeHandler? {
            // In the applet process the name comes from the current FinAppHomeActivity's host
            // config; in any other process it comes from the global FinAppClient config.
            val className: String? = if (FinAppClient.isFinAppProcess(context)) {
                // If the current activity is not a FinAppHomeActivity, or any link in the chain is
                // null, the name is null and no handler is returned.
                val appletProcessActivity = FinAppProcessClient.getAppletProcessActivity()
                (appletProcessActivity as? FinAppHomeActivity)
                    ?.host?.finAppConfig?.scopeStatusChangeHandlerClass
            } else {
                FinAppClient.finAppConfig?.scopeStatusChangeHandlerClass
            }
            if (className != null) {
                try {
                    // A blank name or a failing constructor is logged, and the method returns
                    // null.
                    return Class.forName(className).newInstance() as IScopeStatusChangeHandler
                } catch (e: Exception) {
                    FLog.e(TAG, null, e)
                }
            }
            return null
        }
    }
}
