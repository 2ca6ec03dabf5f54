/*
 * Hides the soft keyboard for the activity's focused view and shows it for a given field, asking
 * InputMethodManager with the HIDE_NOT_ALWAYS and SHOW_IMPLICIT flags.
 */
package com.syvonix.mop.plugins.maps.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun hideKeyboard(activity: Activity) {
    val view = activity.currentFocus
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With no focused view there is no window token, so nothing is hidden.
    if (view != null) {
        inputMethodManager.hideSoftInputFromWindow(
            view.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }
}

fun showKeyboard(editText: EditText) {
    editText.requestFocus()
    val inputMethodManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}
