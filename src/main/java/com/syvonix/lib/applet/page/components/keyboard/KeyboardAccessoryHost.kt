package com.syvonix.lib.applet.page.components.keyboard

/** A view shown above the keyboard, lifted by the keyboard's height. */
interface KeyboardAccessoryHost {
    fun hide()

    fun updateBottomMargin(bottomMargin: Int)
}
