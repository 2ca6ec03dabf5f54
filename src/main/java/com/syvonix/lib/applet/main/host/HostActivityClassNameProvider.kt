/*
 * On each call, supplies the runtime class name of the held activity.
 */
package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity

internal class HostActivityClassNameProvider(private val activity: FragmentActivity) : () -> String {
    override fun invoke(): String {
        return activity.javaClass.name
    }
}
