/*
 * Wraps the single resourceID string returned for an upload.
 */
package com.syvonix.lib.applet.netdisk

data class UploadResponse(val resourceID: String)
