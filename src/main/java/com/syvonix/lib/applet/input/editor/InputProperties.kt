/*
 * Holds the mutable state of one text input: confirm key behavior, cursor and selection positions,
 * text, placeholder and whether the confirm bar shows. Equality, hashing and the string form are
 * written out by hand over all ten properties. Two instances are equal only when every property
 * matches.
 */
package com.syvonix.lib.applet.input.editor

import com.syvonix.lib.applet.model.PlaceholderStyle

/**
 * Every property is a var and takes part in equals and hashCode. Changing one after the instance
 * has been stored in a hash set or used as a map key therefore changes its hash.
 */
class InputProperties(
    var confirmHold: Boolean = false,
    var confirmType: String = "done",
    var cursor: Int = -1,
    var data: String? = null,
    var holdKeyboard: Boolean = false,
    var placeholder: String? = null,
    var placeholderStyle: PlaceholderStyle? = null,
    var selectionEnd: Int = -1,
    var selectionStart: Int = -1,
    var showConfirmBar: Boolean = false,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InputProperties) return false

        if (confirmHold != other.confirmHold) return false
        if (confirmType != other.confirmType) return false
        if (cursor != other.cursor) return false
        if (data != other.data) return false
        if (holdKeyboard != other.holdKeyboard) return false
        if (placeholder != other.placeholder) return false
        if (placeholderStyle != other.placeholderStyle) return false
        if (selectionEnd != other.selectionEnd) return false
        if (selectionStart != other.selectionStart) return false
        if (showConfirmBar != other.showConfirmBar) return false

        return true
    }

    /**
     * Folds the properties with the usual multiplier 31, in the same order as equals. Booleans
     * count as 1 or 0 and a null nullable property adds 0, so equal instances always produce equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = if (confirmHold) 1 else 0
        result = 31 * result + confirmType.hashCode()
        result = 31 * result + cursor
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (if (holdKeyboard) 1 else 0)
        result = 31 * result + (placeholder?.hashCode() ?: 0)
        result = 31 * result + (placeholderStyle?.hashCode() ?: 0)
        result = 31 * result + selectionEnd
        result = 31 * result + selectionStart
        result = 31 * result + (if (showConfirmBar) 1 else 0)
        return result
    }

    override fun toString(): String {
        // The label reads Properties rather than the class name.
        return "Properties(confirmHold=$confirmHold, confirmType=$confirmType, cursor=$cursor, data=$data, holdKeyboard=$holdKeyboard, placeholder=$placeholder, placeholderStyle=$placeholderStyle, selectionEnd=$selectionEnd, selectionStart=$selectionStart, showConfirmBar=$showConfirmBar)"
    }
}
