package com.syvonix.lib.applet.modules.applet_scope.bean

/**
 * One scope of an applet's authorisation. Written from its callers: this part's built files name
 * only the type and its status.
 */
class AppletScopeBean {
    enum class Status {
        ALLOW,
        DISALLOW
    }
}
