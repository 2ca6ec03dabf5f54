/*
 * Shows a cover label as one TextView that fills the adapter's FrameLayout and is styled from
 * coverHost.coverParams.label. onAttach adds the view, and it must run before onParamsChanged,
 * because the gravity step casts the view's layout params, which exist only once the view is
 * attached. onParamsChanged applies the text, wrapping, size, spacing, alignment, colour and
 * weight, and then sets the line height last. The line height is capped by getMaxLineHeight so
 * that every visible line fits inside the positioned box height.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.getVisibleLineCount
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtil

class CoverLabelAdapter(
    context: Context,
    component: CoverComponent<CoverLabelAdapter>,
    layout: FrameLayout
) : CoverAdapter(context, component, layout) {

    /**
     * Created lazily on first use, so onAttach and onParamsChanged share the same instance.
     */
    private val textView: TextView by lazy {
        TextView(context).apply {
            maxLines = 1
        }
    }

    override fun onAttach(layout: FrameLayout) {
        layout.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onParamsChanged(params: CoverParams) {
        textView.includeFontPadding = false
        // If the label is null, nothing is changed and all styling from the last call stays in
        // place.
        coverHost.coverParams.label?.let {
            textView.text = it.content ?: ""
            if ("nowrap" == it.whiteSpace) {
                textView.isSingleLine = true
                textView.maxLines = 1
            } else {
                textView.isSingleLine = false
                textView.maxLines = Int.MAX_VALUE
            }
            if ("ellipsis" == it.lineBreak) {
                textView.ellipsize = TextUtils.TruncateAt.END
            } else {
                textView.ellipsize = null
            }
            // The textSize setter takes sp, but the getter below returns pixels, so the checks and
            // the division use the scaled size.
            textView.textSize = NumberUtils.orZero(it.fontSize).toFloat()
            // This guard avoids dividing by zero when fontSize is missing or 0; the letter spacing
            // then keeps its previous value.
            if (textView.textSize > 0) {
                // Letter spacing is measured in ems, so the value is divided by the pixel text
                // size: 2 with a 40 px text size gives 0.05.
                textView.letterSpacing = NumberUtils.orZero(it.letterSpacing).toFloat() / textView.textSize
            }
            val gravity = parseGravity(it.textAlign)
            textView.gravity = gravity
            (textView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
            textView.setTextColor(ColorUtil.parseColor(it.color))
            // Only the exact string "bold" gives bold; any other weight falls back to the default
            // typeface.
            textView.typeface = if ("bold" == it.fontWeight) {
                Typeface.DEFAULT_BOLD
            } else {
                Typeface.DEFAULT
            }
            // This runs after the size and text are set, because the font metrics and line count
            // it reads depend on them.
            applyLineHeight(it.lineHeight)
        }
    }

    /**
     * Null or unknown values give START; "right" maps to END, so it mirrors in right-to-left
     * layouts.
     */
    private fun parseGravity(align: String?): Int {
        if (align != null) {
            when (align) {
                "center" -> return Gravity.CENTER
                "right" -> return Gravity.END
                "left" -> return Gravity.START
            }
        }
        return Gravity.START
    }

    private fun applyLineHeight(lineHeight: Double?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // With fallback spacing off, fallback fonts cannot make lines taller than the metrics
            // used below.
            textView.isFallbackLineSpacing = false
        }
        val spacingExtra = textView.lineSpacingExtra
        val lineSpacingMultiplier = textView.lineSpacingMultiplier
        // This returns the font's recommended line spacing in pixels.
        val fontHeight = textView.paint.getFontMetricsInt(null)
        var newlineHeight =
            NumberUtils.orZero(lineHeight?.let { NumberUtils.toPx(it, context) }).toInt()
        // With no cap, the requested height is kept; with a 100 px box, 2 lines and no padding,
        // the cap is 50, so a request of 60 becomes 50.
        val maxLineHeight = NumberUtils.orDefault(getMaxLineHeight(), newlineHeight).toInt()
        newlineHeight = if (newlineHeight > maxLineHeight) maxLineHeight else newlineHeight
        FLog.d(
            TAG,
            "newlineHeight: $newlineHeight, maxLineHeight: $maxLineHeight spacingExtra: $spacingExtra, lineSpacingMultiplier: $lineSpacingMultiplier, fontHeight: $fontHeight"
        )
        // Extra spacing needed so each line reaches the requested height
        val add = (newlineHeight.toFloat() - fontHeight * lineSpacingMultiplier)
        // Spacing is never negative, so lines never shrink below the font height; a smaller height
        // resets it to 0. For example, 60 px requested with a 40 px font and multiplier 1 adds 20.
        if (add > 0) {
            FLog.d(TAG, "setLineSpacing add: $add, lineSpacingMultiplier: $lineSpacingMultiplier")
            textView.setLineSpacing(add, lineSpacingMultiplier)
        } else {
            // This clears any extra spacing left by an earlier, larger line height.
            textView.setLineSpacing(0f, lineSpacingMultiplier)
        }

    }

    // Largest line height at which all lines still fit into the positioned height
    private fun getMaxLineHeight(): Int? {
        return coverHost.coverParams.position?.let {
            val wPx = NumberUtils.toPx(NumberUtils.orZero(it.width), context)
            val hPx = NumberUtils.toPx(NumberUtils.orZero(it.height), context)
            // If the position has no usable size, null is returned, so no cap is applied.
            if (wPx < 1 || hPx < 1) return null
            val paddingTop = textView.paddingTop
            val paddingBottom = textView.paddingBottom
            val lineCount = textView.getVisibleLineCount(wPx)
            FLog.d(TAG, "getMaxLineHeight lineCount: $lineCount")
            if (lineCount < 1) {
                return null
            }
            val lineHeight = (hPx - paddingTop - paddingBottom) / lineCount
            // A negative result, when the padding is larger than the box height, also means no
            // cap.
            if (lineHeight < 0) {
                null
            } else {
                lineHeight
            }
        }
    }

    companion object {
        private const val TAG = "CoverViewAdapter"
    }

}
