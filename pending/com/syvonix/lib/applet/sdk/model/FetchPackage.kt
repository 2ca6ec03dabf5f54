package com.syvonix.lib.applet.sdk.model

import ub.c_2

/**
 * Every field may be null.
 */
data class FetchPackage(
        @c_2("fileMd5")
        val fileMd5: String?,
        @c_2("fileUrl")
        var fileUrl: String?,
        @c_2("filename")
        val filename: String?,
        @c_2("ftpkgUrl")
        val ftpkgUrl: String?,
        @c_2("ftpkgSha256")
        val ftpkgSha256: String?,
        @c_2("independent")
        val independent: Boolean?,
        @c_2("name")
        val name: String?,
        @c_2("pages")
        val pages: List<String>?,
        @c_2("root")
        val root: String?
)
