package com.syvonix.lib.applet.rest.model

/**
 * A key/value the store uses to pick an applet's gray-release version.
 */
data class GrayAppletVersionConfig(var key: String, var value: Any?)
