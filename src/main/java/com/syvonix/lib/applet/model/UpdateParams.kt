package com.syvonix.lib.applet.model

/** A page's update of a shown editor: only what it gives changes (a null is not given). */
internal open class UpdateParams {
    var inputId: Long = -1
    var value: String? = null
    var style: Style? = null
    var placeholder: String? = null
    var placeholderStyle: PlaceholderStyle? = null
    var maxLength: Number? = null
    var confirmType: String? = null
    var confirmHold: Boolean? = null
    var holdKeyboard: Boolean? = null
    var adjustPosition: Boolean? = null
    var disabled: Boolean? = null
    var focus: Boolean? = null
    var cursor: Number? = null
    var selectionStart: Number? = null
    var selectionEnd: Number? = null
    var data: String? = null
}

/** An input's update (updateInput, updateNativeInput). */
internal class UpdateInputParams : UpdateParams()

/** A text area's update (textarea_updateInput, updateNativeTextArea). */
internal class UpdateTextAreaParams : UpdateParams() {
    var autoHeight: Boolean? = null
    var showConfirmBar: Boolean? = null
}
