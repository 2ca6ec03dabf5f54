package com.syvonix.lib.applet.model

/**
 * A page's call that shows a native input or text area editor over it (showKeyboard,
 * textarea_showKeyboard, showInput, showTextArea): the input, its place and look, its value and
 * its keyboard rules. Read from the call's JSON.
 */
internal open class ShowParams {
    var inputId: Long? = null
    var style: Style = Style()
    var defaultValue: String = ""
    var placeholder: String? = null
    var placeholderStyle: PlaceholderStyle? = null
    var maxLength: Int = -1
    var confirmType: String? = null
    var confirmHold: Boolean = false
    var holdKeyboard: Boolean = false
    var adjustPosition: Boolean = true
    var disabled: Boolean = false
    var focus: Boolean = false
    var cursor: Int? = null
    var selectionStart: Int? = null
    var selectionEnd: Int? = null
    var data: String? = null
}

/** A text area's show call: it grows with its text (autoHeight) and may show a confirm bar above the keyboard. */
internal class ShowTextAreaParams : ShowParams() {
    var autoHeight: Boolean = false
    var showConfirmBar: Boolean = false
}

/** An editor's place (dp, over the page; offsetTop: its top in the scrolled page) and its text's look. */
internal class Style {
    var left: Float = 0f
    var top: Float = 0f
    var offsetTop: Float? = null
    var width: Float = 0f
    var height: Float = 0f
    var maxHeight: Float? = null
    var marginBottom: Float = 0f
    var color: String = "#000000"
    var fontSize: Float = 16f
    var textAlign: String = "left"
    var lineHeight: Float? = null
}

/** The look of an editor's placeholder. */
data class PlaceholderStyle(val color: String = "#999999", val fontSize: Float = 16f, val fontWeight: String? = null)
