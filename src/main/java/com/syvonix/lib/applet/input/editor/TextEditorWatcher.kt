/*
 * Watches an editor's text. Once enableNotify has been called, each finished change is sent to the
 * editor as a keyboard value and then the editor's onDestroy is called. In compatMode, a change
 * that empties the field also calls onDestroy.
 */
package com.syvonix.lib.applet.input.editor

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.modules.log.FLog

internal class TextEditorWatcher(private val editor: BaseTextEditor) : TextWatcher {
    /**
     * Off until enableNotify is called, so text changes made before then send nothing.
     */
    private var notifyEnabled = false
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FLog.d(TAG, "beforeTextChanged $s, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        FLog.d(TAG, "onTextChanged $s, $start, $before, $count")
        // All text was deleted
        if (editor.compatMode && s.isEmpty() && before > 0 && count == 0) {
            editor.onDestroy()
        }
    }

    override fun afterTextChanged(s: Editable) {
        FLog.d(TAG, "afterTextChanged $s")
        if (notifyEnabled) {
            editor.sendKeyboardValue(s.toString(), false)
            editor.onDestroy()
        }
    }

    fun enableNotify() {
        notifyEnabled = true
    }

    fun disableNotify() {
        notifyEnabled = false
    }

    companion object {
        private const val TAG = "TextEditorWatcher"
    }
}
