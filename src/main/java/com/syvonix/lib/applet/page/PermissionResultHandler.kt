/*
 * Continues an image save after the scope check: a granted result requests runtime permissions
 * with allow, partial and deny actions, each reporting back to the scope manager.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.ext.requestPermissions

internal class PermissionResultHandler(
    val pageCore: PageCore,
    val manager: AppletScopeManager,
    val scopes: Array<String>,
    val saveAction: PageImageSaver
) : (Boolean) -> Unit {
    fun onPermissionResult(granted: Boolean) {
        if (granted) {
            requestPermissions(
                    pageCore.activity,
                    AllowedAction(this),
                    PartialGrantAction(this),
                    DeniedAction(this)
            )
        } else {
            // A refused scope check reports every scope as denied, with no toast and no save.
            manager.authResultCallback(false, *scopes)
        }
    }

    override fun invoke(p1: Boolean) {
        onPermissionResult(p1)
    }

}
