/*
 * Response from the older upload endpoint, holding its net disk and resource ids.
 */
package com.syvonix.lib.applet.netdisk

data class NetDiskOldUploadResponse(
    val netdiskID: String,
    val resourceID: String
)
