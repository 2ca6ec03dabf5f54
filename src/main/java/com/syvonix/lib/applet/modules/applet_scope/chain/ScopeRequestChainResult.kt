package com.syvonix.lib.applet.modules.applet_scope.chain

/** The scope chain's answer: whether every requested scope is allowed. */
class ScopeRequestChainResult {
    var allow: Boolean = false
}
