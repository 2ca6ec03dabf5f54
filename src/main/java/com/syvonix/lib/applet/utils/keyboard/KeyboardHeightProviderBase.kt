/*
 * Keeps a duplicate-free listener list and forwards orientation and height changes to it,
 * suppressing repeats. Subclasses call dispatchHeightChange with each measurement.
 */
package com.syvonix.lib.applet.utils.keyboard

import android.app.Activity
import com.syvonix.lib.applet.page.KeyboardHeightListener
import java.util.LinkedList

abstract class KeyboardHeightProviderBase(activity: Activity) : KeyboardHeightProvider {

    private val listeners = LinkedList<KeyboardHeightListener>()
    private var orientation = activity.resources.configuration.orientation
    /**
     * Starts at -1 so that the first dispatch, even one with height 0, always reaches the
     * listeners.
     */
    private var keyboardHeight = -1

    open fun dispatchHeightChange(height: Int, orientation: Int, isKeyboardShown: Boolean) {
        // Listeners get the old and then the new orientation before any height update, and height
        // changes are forwarded only when the height differs from the last one sent.
        if (orientation != this.orientation) {
            listeners.forEach { it.onHeightAndOrientation(this.orientation, orientation) }
            this.orientation = orientation
        }
        if (keyboardHeight != height) {
            listeners.forEach { it.scheduleHeightChange(height, orientation, isKeyboardShown) }
            keyboardHeight = height
        }
    }

    override fun addListener(listener: KeyboardHeightListener) {
        if (listeners.contains(listener)) {
            return
        }
        listeners += listener
    }

    override fun getKeyboardHeight() = keyboardHeight

    override fun removeListener(listener: KeyboardHeightListener) {
        if (!listeners.contains(listener)) {
            return
        }
        listeners -= listener
    }

}
