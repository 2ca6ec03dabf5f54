/*
 * Runs when the permission request is allowed: it reports every scope as granted, then runs the
 * save action, and shows the save-failed toast if saving throws.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.toastOnUiThread

internal class AllowedAction(
        private val handler: PermissionResultHandler
) : () -> Unit {
    override fun invoke() {
        handler.manager.authResultCallback(true, *handler.scopes)
        try {
            handler.saveAction()
        } catch (e: Exception) {
            e.printStackTrace()
            handler.pageCore.activity.toastOnUiThread(R.string.fin_applet_save_failed)
        }
    }

}
