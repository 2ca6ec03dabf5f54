/*
 * Base for a host-supplied about-page hook: getInstance turns a named subclass into an instance by
 * reflection, and the default goToAboutPage just returns false.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

open class AboutAppletHandler {
    open fun goToAboutPage(
        context: Context,
        info: FinAppInfo
    ): Boolean {
        return false
    }

    companion object {
        fun getInstance(className: String?): AboutAppletHandler? {
            try {
                return className?.let {
                    // Needs a public no-arg constructor; any failure is printed and yields null.
                    Class.forName(className).newInstance() as AboutAppletHandler
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
