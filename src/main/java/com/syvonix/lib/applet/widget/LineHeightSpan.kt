package com.syvonix.lib.applet.widget

import android.graphics.Paint

/** Gives every line of the text it spans the same height, [height] px (a text area's lineHeight); the extra goes below the text. */
class LineHeightSpan(private val height: Int) : android.text.style.LineHeightSpan {
    override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
        val extra = height - (fm.descent - fm.ascent)
        fm.descent += extra
        fm.bottom = fm.descent
    }
}
