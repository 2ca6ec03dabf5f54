package com.syvonix.lib.applet.db.entity

/**
 * A page's cached first rendering, per applet.
 */
data class RenderingCache(
    var id: String = "",
    var appId: String = "",
    var path: String = "",
    var content: String = ""
)
