package com.syvonix.lib.applet.page

/**
 * Told by a keyboard height provider when the soft keyboard's height or the screen's orientation
 * changes.
 */
interface KeyboardHeightListener {
    fun scheduleHeightChange(height: Int, orientation: Int, isKeyboardShown: Boolean)

    fun onHeightAndOrientation(oldOrientation: Int, newOrientation: Int) {}
}
