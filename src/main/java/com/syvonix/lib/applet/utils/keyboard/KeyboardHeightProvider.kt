package com.syvonix.lib.applet.utils.keyboard

import com.syvonix.lib.applet.page.KeyboardHeightListener

/**
 * Measures the soft keyboard's height and tells its listeners of each change.
 */
interface KeyboardHeightProvider {
    fun addListener(listener: KeyboardHeightListener)

    fun removeListener(listener: KeyboardHeightListener)

    fun getKeyboardHeight(): Int
}
