/*
 * Carries what each scope-request chain node needs: the host activity, app info, config, scope
 * manager and request, plus an allow flag that starts true and that nodes combine.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

class ScopeRequestChainParam(
        val activity: FragmentActivity,
        val finAppInfo: FinAppInfo,
        val finAppConfig: FinAppConfig,
        val scopeManager: AppletScopeManager,
        val scopeRequest: ScopeRequest,
        var allow: Boolean = true
) {
    /**
     * Nodes report the final result here through safe calls, so a null value drops it.
     */
    var chainCallback: IScopeRequestChainCallback? = null
}
