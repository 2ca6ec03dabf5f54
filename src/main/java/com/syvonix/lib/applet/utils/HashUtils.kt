package com.syvonix.lib.applet.utils

import java.security.MessageDigest

/**
 * MD5 digests, lower-case hex: [hash] names files and folders after ids, [digest] signs requests.
 */
object HashUtils {
    @JvmStatic
    fun hash(text: String): String = md5(text)

    @JvmStatic
    fun digest(text: String): String = md5(text)

    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
