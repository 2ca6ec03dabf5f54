package com.syvonix.lib.applet.utils

/** Checks on host-app handler objects made for other SDK versions. */
object ReflectUtils {
    /** Whether [handler]'s class has a public method named [methodName]. */
    @JvmStatic
    fun canCompatibleWithOldVersion(handler: Any?, methodName: String): Boolean =
        handler != null && handler.javaClass.methods.any { it.name == methodName }
}
