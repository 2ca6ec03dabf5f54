package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** The soft keyboard of an applet's screen. */
object KeyboardUtils {
    /** Hides the soft keyboard of [context]'s screen (the view that has the focus there). */
    @JvmStatic
    fun hideKeyboard(context: Context) {
        val view = (context as? Activity)?.currentFocus ?: return
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Shows the system's soft keyboard for [view] (an editor that takes the focus). */
    @JvmStatic
    fun showSoftInput(view: View) {
        view.requestFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Hides the soft keyboard that [view] took (the screen's, once the view has left its window). */
    @JvmStatic
    fun hideSoftInput(activity: Activity, view: View) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken ?: activity.window.decorView.windowToken, 0)
    }
}
