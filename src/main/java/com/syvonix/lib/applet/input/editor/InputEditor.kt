/*
 * Drives a page's single-line native input on top of BaseTextEditor. Building it runs setup, which
 * ties the confirm key to the page. Showing it applies the type, password flag and default value.
 * Updates from the page are parsed from JSON and acknowledged with the input's id. Only the custom
 * keyboards for numeric and ID types report their height to the page's text editor manager.
 */
package com.syvonix.lib.applet.input.editor

import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

/**
 * The native editor of a page's single-line input: its type (text, number, digit and idcard on
 * the screen's ID keyboard; password hides the text), its confirm key and the page's updates.
 */
internal class InputEditor(
    pageCore: PageCore,
    container: PageCoreView,
    inputType: TextEditorEditText.InputType,
    inputId: Long,
    compatMode: Boolean,
) : BaseTextEditor(pageCore, container, inputType, inputId, compatMode) {

    /**
     * Running setup at construction wires the confirm-key listener before the editor is ever
     * shown.
     */
    init {
        setup()
    }

    override fun setup() {
        super.setup()
        // The confirm key tells the page; editing ends there unless confirmHold keeps it.
        editText.setOnEditorActionListener { _, _, _ ->
            sendConfirmEvent()
            if (!properties.confirmHold) {
                editText.clearFocus()
            }
            // Returning true consumes the action, so the IME's own handling of the key (such as
            // moving focus on next) does not run.
            true
        }
    }

    override fun onDestroy() {
    }

    override fun setInputType(editText: TextEditorEditText, password: Boolean?, type: String?) {
        editText.textEditorInputType = type
        editText.isSingleLine = true
        // Only idcard, number and digit switch to the custom keyboard. Any other type, null
        // included, keeps the system keyboard.
        editText.setCustomKeyboard(type == "idcard" || type == "number" || type == "digit")
        // The Android class stays text in every case and only the password flag changes it.
        // Numeric types therefore depend on the custom keyboard, not on a numeric IME class.
        editText.inputType = if (password == true) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT
        }
        // Only the custom keyboard gets the manager as its height observer.
        if (editText.isCustomKeyboard()) {
            keyboard.keyboardHeightObserver = host.textEditorManager
        }
    }

    override fun getEditorHeight(): Int = editText.height

    override fun updateParams(params: String?): UpdateParams? {
        // Null or empty params give null, and malformed JSON is caught and also gives null. The
        // caller then sees no update rather than an exception.
        return if (params.isNullOrEmpty()) {
            null
        } else {
            try {
                gSon.fromJson(params, UpdateInputParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    override fun isTextArea(): Boolean = false

    override fun applyShowStyle(params: ShowParams) {
        (params as? ShowInputParams)?.let { setInputType(editText, it.password, it.type) }
    }

    override fun setConfirmType(confirmType: String?) {
        // A null confirm type becomes done, and an unknown value also maps to IME_ACTION_DONE.
        // IME_FLAG_NO_EXTRACT_UI stops the full-screen landscape editor from taking over.
        properties.confirmType = confirmType ?: "done"
        editText.imeOptions = when (properties.confirmType) {
            "send" -> EditorInfo.IME_ACTION_SEND
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "next" -> EditorInfo.IME_ACTION_NEXT
            "go" -> EditorInfo.IME_ACTION_GO
            else -> EditorInfo.IME_ACTION_DONE
        } or EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }

    override fun setTextAlign(textAlign: String) {
        // Vertical centring is always kept. For example, right gives CENTER_VERTICAL or END, and
        // any unknown alignment falls back to START.
        editText.gravity = Gravity.CENTER_VERTICAL or when (textAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.START
        }
    }

    override fun showInput(params: ShowParams) {
        super.showInput(params)
        // The default value is written after the base class has shown the input.
        editText.setText(params.defaultValue)
    }

    /** The page's update of this input; answered with its inputId when it applied. */
    fun updateInput(data: String?, callbackId: String?): UpdateParams? {
        // applyUpdate gives null when nothing was applied, and then no callback reaches the page.
        val params = applyUpdate(data, callbackId)
        if (params != null) {
            host.invokeCallbackHandler(callbackId, JSONObject().put("inputId", params.inputId).toString())
        }
        return params
    }
}
