package com.syvonix.lib.applet.modules.applet_scope.config

/**
 * What the scope management screen manages: the applet (its id and title). Passed to the screen as
 * JSON under "config"; without one, the screen manages the applet of the current applet screen.
 */
data class AppletScopeManagerConfig(
    val appId: String? = null,
    val appTitle: String? = null
)
