/*
 * Shows a scope dialog over the current applet's home activity and, when the dialog is closed
 * through dismiss, saves each non-internal scope status through AppletScopeManager. The applet id
 * is read once, on first use, from the process client that applies, and the activity and scope
 * manager are both built from it. checkScope must have shown the dialog before dismiss is called,
 * or dismiss only logs a warning and saves nothing.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog
import com.syvonix.lib.applet.modules.log.FLog

abstract class ScopeApi(context: Context) : BaseApi(context) {
    companion object {
        private const val TAG = "ScopeApi"
    }

    private var dialog: AppletScopeCustomDialog? = null
    /**
     * Uses the applet-process client inside the applet process and the main client otherwise;
     * lazy, so later applet switches do not change it.
     */
    private val appId by lazy {
        if (FinAppClient.isFinAppProcess(context)) {
            FinAppProcessClient.appletProcessApiManager.currentAppletId ?: ""
        } else {
            FinAppClient.appletApiManager.currentAppletId ?: ""
        }
    }
    /**
     * Null when no activity is registered for appId or it is not a FinAppHomeActivity; checkScope
     * then only logs.
     */
    private val activity by lazy {
        FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity
    }
    private val scopeManager by lazy { AppletScopeManager(context, appId) }
    val finAppInfo by lazy { FinAppEnv.finContext?.finAppInfo }

    fun checkScope(view: View) {
        activity?.let {
            // Closes any open dialog so that only the newest one is tracked in dialog.
            dialog?.dismiss()
            // A null host returns from checkScope without creating a new dialog.
            val scopeDialog = AppletScopeCustomDialog(it.host ?: return, view)
            dialog = scopeDialog
            scopeDialog.show()
        } ?: FLog.w(TAG, "activity is null")
    }

    fun dismiss(dataSet: List<AppletScopeBean>) {
        if (dialog?.isShowing == true) {
            for (it in dataSet) {
                FLog.i(TAG, "update ${it.scope}, status: ${it.status}")
                // Internal scopes are logged but never stored.
                if (AppletScopeBean.INTERNAL_SCOPE_LIST.contains(it.scope)) {
                    continue
                }
                scopeManager.updateAppletScope(it)
            }
            dialog?.dismiss()
        } else {
            FLog.w(TAG, "dismiss when dialog is not showing")
        }
    }
}
