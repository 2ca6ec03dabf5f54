package com.syvonix.lib.applet.input.editor

import android.text.InputFilter
import android.text.Spanned

/** The editors' length rule: a filter that keeps text to a maximum length and tells its listener of input it cut. */
object FilterEditText {
    class LengthFilter(max: Int, private val listener: OnFilterListener?) : InputFilter.LengthFilter(max) {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            val kept = super.filter(source, start, end, dest, dstart, dend)
            if (kept != null) {
                listener?.onFilter(source, end - start)
            }
            return kept
        }

        interface OnFilterListener {
            fun onFilter(source: CharSequence, count: Int)
        }
    }
}
