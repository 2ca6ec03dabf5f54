/*
 * Creates and caches an applet handler by reflection from a class name.
 */
package com.syvonix.lib.applet.handler.loader

import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler

object AppletHandlerLoader {
    private var handler: ILocalInterfaceAppletHandler? = null

    /**
     * After the first success, type is ignored; a failed load returns null and is retried on the
     * next call.
     */
    fun loadHandler(type: String): ILocalInterfaceAppletHandler? {
        if (handler != null) {
            return handler
        }

        return try {
            val clazz = Class.forName(type)
            val instance = clazz.newInstance() as ILocalInterfaceAppletHandler
            handler = instance
            instance
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
