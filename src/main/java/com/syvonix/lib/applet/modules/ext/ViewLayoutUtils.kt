/*
 * Supplies View and TextView helpers for layout geometry, delayed work and text measurement.
 * Offset helpers climb the parent chain recursively, adding left or top positions until they reach
 * the ancestor with the given id or run out of View parents. postDelayedTask and cancelDelayedTask
 * share one view tag slot holding the pending Runnable, so through these helpers a view has at
 * most one pending task and posting a new one cancels the old. getVisibleLineCount measures text
 * by building a StaticLayout from the TextView's own paint, spacing, break and ellipsis settings.
 */
package com.syvonix.lib.applet.modules.ext

import android.annotation.TargetApi
import android.graphics.Outline
import android.graphics.Point
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.TextView
import com.syvonix.lib.applet.R

internal fun View.isViewVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.getOffsetPoint(ancestorId: Int): Point {
    return Point(getLeftOffsetTo(ancestorId), getTopOffsetTo(ancestorId))
}

fun View.getLeftOffsetTo(ancestorId: Int): Int {
    val parent = parent
    return when {
        // Recursion stops at a parent that is not a View, such as the view root, or at the
        // ancestor itself; if no ancestor has the id, the sum covers the whole chain. Example:
        // left 10 inside a child at left 20 of the ancestor gives 30.
        parent !is View -> this.left
        parent.id == ancestorId -> this.left
        else -> this.left + (this.parent as View).getLeftOffsetTo(ancestorId)
    }
}

fun View.getTopOffsetTo(ancestorId: Int): Int {
    val parent = parent
    return when {
        parent !is View -> this.top
        parent.id == ancestorId -> this.top
        else -> this.top + (this.parent as View).getTopOffsetTo(ancestorId)
    }
}

fun View.postDelayedTask(delayMillis: Long, task: Runnable) {
    // Cancelling first keeps the tag slot pointing at just one pending runnable.
    cancelDelayedTask()
    val runnable = Runnable {
        // Clearing the tag before the task runs means a later cancelDelayedTask finds nothing left
        // to remove.
        setTag(R.id.fin_applet_delay_runnable, null)
        task.run()
    }
    setTag(R.id.fin_applet_delay_runnable, runnable)
    postDelayed(runnable, delayMillis)
}

fun View.cancelDelayedTask() {
    (getTag(R.id.fin_applet_delay_runnable) as? Runnable)?.also {
        removeCallbacks(it)
        setTag(R.id.fin_applet_delay_runnable, null)
    }
}

fun TextView.getSelectionLineNumber(): Int {
    val offset = selectionStart
    // The result is 1-based; no selection or a layout not built yet gives -1.
    if (offset == -1) {
        return -1
    }
    return layout?.getLineForOffset(offset)?.let { it + 1 } ?: -1
}

fun View.clipToRoundedOutline(radius: Float) {
    // The provider reads width and height whenever the outline is requested rather than capturing
    // them now.
    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
}

fun TextView.getVisibleLineCount(width: Int): Int {
    val paddingLeft = compoundPaddingLeft
    val paddingRight = compoundPaddingRight
    // The wrap width excludes compound padding, which covers the padding plus any compound
    // drawables.
    val layout = buildStaticLayout(this, width - paddingLeft - paddingRight)
    val lineCount = layout.lineCount
    // A maxLines of -1 counts as unlimited; otherwise the count is capped, e.g. 5 laid-out lines
    // with maxLines 3 gives 3.
    return if (maxLines == -1 || maxLines > lineCount) lineCount else maxLines
}

@TargetApi(Build.VERSION_CODES.M)
private fun buildStaticLayout(textView: TextView, width: Int): StaticLayout {
    val builder = StaticLayout.Builder
        .obtain(textView.text, 0, textView.text.length, textView.paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setLineSpacing(textView.lineSpacingExtra, textView.lineSpacingMultiplier)
        .setIncludePad(textView.includeFontPadding)
        .setBreakStrategy(textView.breakStrategy)
        .setHyphenationFrequency(textView.hyphenationFrequency)
        .setMaxLines(if (textView.maxLines == -1) Int.MAX_VALUE else textView.maxLines)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setJustificationMode(textView.justificationMode)
    }
    // Ellipsizing is applied only to non-editable text, that is when no key listener is set.
    if (textView.ellipsize != null && textView.keyListener == null) {
        builder.setEllipsize(textView.ellipsize).setEllipsizedWidth(width)
    }

    return builder.build()
}

private fun createStaticLayout(textView: TextView, width: Int): StaticLayout {
    return StaticLayout(
        textView.text, 0, textView.text.length, textView.paint, width,
        Layout.Alignment.ALIGN_NORMAL,
        textView.lineSpacingMultiplier,
        textView.lineSpacingExtra,
        textView.includeFontPadding, textView.ellipsize, width
    )
}
