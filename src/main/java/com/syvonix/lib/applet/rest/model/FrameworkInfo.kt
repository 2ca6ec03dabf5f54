package com.syvonix.lib.applet.rest.model

/**
 * The applet framework (base library) the store serves: its version and where to download it.
 */
data class FrameworkInfo(
    var version: String = "",
    var downUrl: String = "",
    var downMd5: String = "",
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null
) {
    var sequence: Int = 0
    var password: String? = null
}
