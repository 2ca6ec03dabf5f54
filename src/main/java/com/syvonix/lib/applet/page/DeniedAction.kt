/*
 * Runs when the permission request is denied: it reports every scope as refused and shows the
 * save-failed toast.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.toastOnUiThread

internal class DeniedAction(
        private val handler: PermissionResultHandler
) : () -> Unit {
    override fun invoke() {
        handler.manager.authResultCallback(false, *handler.scopes)
        handler.pageCore.activity.toastOnUiThread(R.string.fin_applet_save_failed)
    }

}
