package com.syvonix.lib.applet.utils

/** Header names compare without case, as HTTP has them. */
object HeaderUtils {
    @JvmStatic
    fun containsHeader(headers: Map<String, *>, name: String): Boolean = headers.keys.any { it.equals(name, true) }
}
