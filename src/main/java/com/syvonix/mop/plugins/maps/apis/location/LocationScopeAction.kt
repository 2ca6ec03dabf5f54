/*
 * Runs an action only after the applet scope manager grants the requested scope; on refusal it
 * reports authDeny for the stored event through the stored callback. One instance is built per
 * invoke and carries that call's request, callback and event.
 */
package com.syvonix.mop.plugins.maps.apis.location

import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

class LocationScopeAction(
    private val plugin: LocationPlugin,
    private val manager: AppletScopeManager,
    val request: ScopeRequest,
    val callback: ICallback,
    val event: String
) {

    fun requestLocationScope(action: () -> Unit) {
        // Each request wraps its action in a new ScopeAuthResult, and the manager's lambda
        // forwards the boolean outcome to it.
        val scopeAuthResult = ScopeAuthResult(action)
        manager.requestScope(plugin.host, request) { result ->
            scopeAuthResult.onScopeResult(result)
        }
    }

    inner class ScopeAuthResult(val action: () -> Unit) {
        fun onScopeResult(result: Boolean) {
            if (result) {
                action()
            } else {
                authDeny(callback, event)
            }
        }
    }

}
