package com.syvonix.lib.applet.model

/**
 * One JS-API call: its name, its JSON parameters and the web views it came from.
 */
data class Event @JvmOverloads constructor(
    val name: String?,
    val params: String?,
    val webViewIds: String? = null
)
