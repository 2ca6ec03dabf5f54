package com.syvonix.lib.applet.keyboard.accessory

/**
 * A page's keyboard accessories: the page script's insert/update/remove calls, and the show/hide
 * its input editors ask for as their keyboard comes and goes.
 */
interface KeyboardAccessoryApi {
    fun insertKeyboardAccessory(bottomMargin: Int, params: String?, callbackId: String?)

    fun updateKeyboardAccessory(params: String?, callbackId: String?)

    fun removeKeyboardAccessory(params: String?, callbackId: String?)

    /** Shows the accessory of [inputId] [bottomMargin] px above the bottom; false when none shows. */
    fun showKeyboardAccessory(inputId: Long, bottomMargin: Int): Boolean

    fun hideKeyboardAccessory(inputId: Long)

    fun onDestroy()

    fun getKeyboardAccessory(inputId: Long): KeyboardAccessoryView?

    fun getKeyboardAccessoryHeight(): Int
}
