/*
 * Builds a new PopupKeyboardHeightProvider for the held activity each time it is invoked; nothing
 * is cached between calls.
 */
package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.utils.keyboard.PopupKeyboardHeightProvider

internal class HostActivityHelperFactory(private val activity: FragmentActivity) :
    () -> PopupKeyboardHeightProvider {
    override fun invoke(): PopupKeyboardHeightProvider {
        return PopupKeyboardHeightProvider(activity)
    }
}
