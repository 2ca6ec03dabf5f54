/*
 * Handles a partly granted permission request by reporting granted and denied scopes separately.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.toastOnUiThread

internal class PartialGrantAction(
        private val handler: PermissionResultHandler
) : (Array<String>) -> Unit {
    /**
     * Scopes minus the denied ones count as granted: scopes [a, b, c] with [b] denied report a and
     * c as true, then b as false, and the save-failed toast follows.
     */
    fun onPartialGrant(deniedScopes: Array<String>) {
        // 未被拒绝的权限视为已授予
        handler.manager.authResultCallback(true, *(handler.scopes subtract deniedScopes.toSet()).toTypedArray())
        handler.manager.authResultCallback(false, *deniedScopes)
        handler.pageCore.activity.toastOnUiThread(R.string.fin_applet_save_failed)
    }

    override fun invoke(p1: Array<String>) {
        onPartialGrant(p1)
    }

}
