package com.syvonix.lib.applet.model

/**
 * insert/update/removeKeyboardAccessory: the accessory [id] shown above the keyboard of the input
 * [inputId], hidden while [hide].
 */
data class KeyboardAccessoryParams(
    val inputId: Long = -1,
    val id: String? = null,
    val hide: Boolean = false,
    val style: KeyboardAccessoryStyle? = null
)

/** The accessory's look: its [height] in dp. */
data class KeyboardAccessoryStyle(val height: Int? = null)
