/*
 * Creates a handler of the reified type T from a class name by reflection. It returns null instead
 * of throwing when the name is blank, the type does not match, or construction fails.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.modules.log.FLog

object AppletDelegateHandlerFactory {

    inline fun <reified T> newHandlerInstance(cls: String?): T? {
        try {
            if (cls == null || cls.isBlank()) {
                return null
            }
            val handlerClass = Class.forName(cls)

            // Checking assignability before constructing logs a clear type mismatch instead of
            // failing later on the cast.
            if (!T::class.java.isAssignableFrom(handlerClass)) {
                FLog.d(
                    "createInstance",
                    "Class $cls is not assignable to ${T::class.simpleName}"
                )
                return null
            }

            return handlerClass.getDeclaredConstructor().newInstance() as T
        } catch (e: Throwable) {
            FLog.d("newInstance", "Failed to create instance for class: $cls", e)
            return null
        }
    }

}
