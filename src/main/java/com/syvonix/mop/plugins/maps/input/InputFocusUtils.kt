/*
 * Shows and hides the soft keyboard through InputMethodManager. hideKeyboard acts only when given
 * an Activity that has a focused view. It clears that focus, hides the keyboard, and prints any
 * exception instead of throwing it. showKeyboard makes the field focusable before requesting focus
 * and showing input.
 */
package com.syvonix.mop.plugins.maps.input

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

@SuppressLint("WrongConstant")
fun hideKeyboard(context: Context) {
    if (context is Activity && context.currentFocus != null) {
        try {
            val view = context.currentFocus!!
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            view.clearFocus()
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

@SuppressLint("WrongConstant")
fun showKeyboard(text: EditText) {
    // Focusability is set first, so requestFocus can succeed on a field that was not focusable.
    text.isFocusable = true
    text.isFocusableInTouchMode = true
    text.requestFocus()
    val imm = text.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(text, 0)
}
