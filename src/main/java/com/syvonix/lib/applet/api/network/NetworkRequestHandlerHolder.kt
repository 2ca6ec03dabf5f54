/*
 * Holds one process-wide IAppletNetWorkRequestHandler, created by reflection from a class name the
 * first time a load succeeds and returned unchanged afterwards.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler

object NetworkRequestHandlerHolder {
    private var requestHandler: IAppletNetWorkRequestHandler? = null

    fun loadHandler(className: String?): IAppletNetWorkRequestHandler? {
        if (requestHandler != null) {
            return requestHandler
        }
        if (className.isNullOrEmpty()) {
            return null
        }
        var requestHandler: IAppletNetWorkRequestHandler? = null
        try {
            // A missing class, a failed instantiation or a class that isn't the handler type is
            // caught, printed, and leaves null.
            requestHandler = (Class.forName(className).newInstance() as IAppletNetWorkRequestHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.requestHandler = requestHandler
        return requestHandler
    }
}
