/*
 * Holds scope names split into ask-once and always-ask groups.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

data class PrivacyRequestScopeStatus(
        val requestOnceScopeNames: List<String>,
        val alwaysRequestScopeNames: List<String> // 始终询问
)
