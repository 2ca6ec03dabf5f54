package com.syvonix.lib.applet.modules.applet_scope.chain

/** Receives the scope chain's answer once, from the node that ends the chain. */
interface IScopeRequestChainCallback {
    fun onRequestDone(result: ScopeRequestChainResult)
}
