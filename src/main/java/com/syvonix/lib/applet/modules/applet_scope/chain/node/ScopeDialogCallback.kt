package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeDialogHelper
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

/**
 * The answer to one scope dialog of [node]: the next dialog comes while there is one (a denial
 * ends the chain at once, through [DialogAllowCallback]); after the last, the chain's result is
 * whether this answer and the stored ones folded into [param] allow.
 */
internal class ScopeDialogCallback(
        val node: AbsScopeChainNode,
        val param: ScopeRequestChainParam,
        private val iterator: Iterator<AppletScopeDialogHelper>) : (Boolean) -> Unit {
    override fun invoke(allowRequest: Boolean) {
        if (iterator.hasNext()) {
            DialogAllowCallback(this, iterator.next()).invoke(allowRequest)
        } else {
            val requestResult = ScopeRequestChainResult()
            requestResult.allow = param.allow && allowRequest
            node.callbackOrNext(param, requestResult)
        }
    }
}
