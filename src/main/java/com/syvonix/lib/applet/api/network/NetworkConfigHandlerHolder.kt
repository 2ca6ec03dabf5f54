/*
 * Holds one process-wide IAppletNetWorkConfigHandler, built by reflection from a class name and
 * cached after the first successful load.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkConfigHandler

object NetworkConfigHandlerHolder {
    private var configHandler: IAppletNetWorkConfigHandler? = null

    fun loadHandler(className: String?): IAppletNetWorkConfigHandler? {
        // Once an instance is cached, className is ignored on later calls.
        if (configHandler != null) {
            return configHandler
        }
        if (className.isNullOrEmpty()) {
            return null
        }
        var handler: IAppletNetWorkConfigHandler? = null
        try {
            // This needs a no-argument constructor; a missing class, a failed instantiation or a
            // wrong type is caught and printed.
            handler = (Class.forName(className).newInstance() as IAppletNetWorkConfigHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A failed load stores null, so a later call tries again.
        configHandler = handler
        return handler
    }
}
