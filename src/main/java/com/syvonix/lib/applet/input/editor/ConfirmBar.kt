package com.syvonix.lib.applet.input.editor

/** The text areas' confirm bar above the keyboard (ConfirmBarView): shown at the keyboard's height, hidden, its height. */
interface ConfirmBar {
    fun show(height: Int)

    fun hide()

    fun getVisibleHeight(): Int

    fun getBarHeight(): Int

    fun getConfirmBar(): TextAreaConfirmBar
}
