/*
 * Carries an upload result's originId and path as immutable values.
 */
package com.syvonix.lib.applet.netdisk

data class NetDiskUploadResponse(
    val originId: String,
    val path: String
)
