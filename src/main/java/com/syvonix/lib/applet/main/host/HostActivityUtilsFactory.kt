/*
 * Builds a fresh NetworkReceiver bound to the held activity on every invocation, with no caching.
 */
package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.utils.NetworkReceiver

internal class HostActivityUtilsFactory(private val activity: FragmentActivity) :
    () -> NetworkReceiver {
    override fun invoke(): NetworkReceiver {
        return NetworkReceiver(activity)
    }
}
