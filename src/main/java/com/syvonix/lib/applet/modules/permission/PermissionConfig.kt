/*
 * Works out which read-media permissions to request for the given media types, depending on the OS
 * level.
 */
package com.syvonix.lib.applet.modules.permission

import android.Manifest
import android.content.Context
import android.os.Build

object PermissionConfig {
    /** The permissions that reading the device's media of [mediaTypes] ("image", "video") needs. */
    fun getReadPermissionArray(context: Context, mediaTypes: List<String>): Array<String> {
        // Below API 33 a single storage permission covers both images and videos, whatever types
        // are asked for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Unknown types are dropped and repeats removed, so ["image","image","audio"] gives only
        // READ_MEDIA_IMAGES, and a list with no known types gives an empty array.
        return mediaTypes.mapNotNull {
            when (it) {
                "image" -> Manifest.permission.READ_MEDIA_IMAGES
                "video" -> Manifest.permission.READ_MEDIA_VIDEO
                else -> null
            }
        }.distinct().toTypedArray()
    }
}
