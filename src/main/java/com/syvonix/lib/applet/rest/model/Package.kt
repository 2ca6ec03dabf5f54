package com.syvonix.lib.applet.rest.model

/**
 * One (sub)package of an applet: its file, checksum and the pages it holds.
 */
data class Package(
    var name: String? = null,
    var filename: String? = null,
    var fileUrl: String? = null,
    var fileMd5: String? = null,
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null,
    var independent: Boolean = false,
    var pages: List<String>? = null,
    var root: String? = null,
    var password: String? = null
)
