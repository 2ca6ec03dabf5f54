package com.syvonix.lib.applet.model

/**
 * What of an applet was last unpacked into its folder: which version and type, its archive's md5 or
 * ftpkg hash, and whether it loads by subpackages.
 */
data class FinAppUnzippedInfo(
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val appFtpkgSha256: String?,
    val isSubpackagesLoad: Boolean
)
