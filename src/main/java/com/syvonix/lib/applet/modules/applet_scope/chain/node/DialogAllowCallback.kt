/*
 * Reacts to a yes/no answer. Yes shows the next scope dialog. No builds a denied result and passes
 * it, with the owner's param, to the owning node's callbackOrNext.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeDialogHelper
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import kotlin.jvm.internal.Lambda

internal class DialogAllowCallback(
        private val owner: ScopeDialogCallback,
        private val nextDialog: AppletScopeDialogHelper) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    override fun invoke(allowRequest: Boolean) {
        if (allowRequest) {
            nextDialog.show()
        } else {
            val requestResult = ScopeRequestChainResult()
            requestResult.allow = false
            owner.node.callbackOrNext(owner.param, requestResult)
        }
    }
}
