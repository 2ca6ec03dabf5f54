/*
 * Parses a CSS-style font shorthand into its seven parts and turns them into an Android typeface
 * and a pixel text size. parse splits the string on spaces and sorts each token by testing it
 * against the companion patterns in a fixed order. If it finds no size or no family, it falls back
 * to a shared default of normal 10px sans-serif. toFont then calls createTypeface and
 * getTextSizePx with the same Context and packs both results into a PaintState.Font.
 */
package com.syvonix.lib.applet.canvas.font

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import com.syvonix.lib.applet.modules.ext.isAllDigits
import com.syvonix.lib.applet.modules.log.FLog
import kotlin.text.Regex

/**
 * Parts of a CSS font shorthand, e.g. "italic bold 12px sans-serif".
 */
class FontDelegate internal constructor(
    private val style: String?,
    private val variant: String?,
    private val weight: String?,
    private val stretch: String?,
    private val size: String,
    private val lineHeight: String?,
    private val family: String
) {

    companion object {
        /**
         * parse returns this one shared instance whenever size or family is missing, so callers
         * get the same object each time.
         */
        private val DEFAULT_FONT =
            FontDelegate("normal", "normal", "normal", null, "10px", null, "sans-serif")

        val default: FontDelegate get() = DEFAULT_FONT

        val stylePattern: Regex = Regex("normal|italic|oblique")

        val variantPattern: Regex = Regex("normal|small-caps")

        val weightPattern: Regex = Regex("normal|bold|100|200|300|400|500|600|700|800|900")

        val stretchPattern: Regex =
            Regex("normal|ultra-condensed|extra-condensed|condensed|semi-condensed|semi-expanded|expanded|extra-expanded|ultra-expanded")

        /**
         * Requires a unit, so a unitless token such as "12" matches no size pattern and ends up as
         * the family.
         */
        val sizePattern: Regex = Regex("\\d+(\\.\\d+)?(px|em|rem|%)")

        val sizeOrNormalPattern: Regex = Regex("\\d+(\\.\\d+)?(px|em|rem|%)|normal")

        val anyPattern = Regex(".+")

        fun parse(font: String): FontDelegate {
            var style: String? = null
            var variant: String? = null
            var weight: String? = null
            var stretch: String? = null
            var size: String? = null
            var lineHeight: String? = null
            var family: String? = null

            // Splitting on single spaces means a multi-word family keeps only its last word.
            // Doubled spaces yield empty tokens, which no pattern matches, so they are skipped.
            val items = font.split(" ")
            // The order of the checks decides ambiguous tokens: "normal" always lands in style
            // because stylePattern is tested first, and a later token of the same kind overwrites
            // an earlier one. Example: "italic bold 12px sans-serif" gives style italic, weight
            // bold, size 12px and family sans-serif.
            for (it in items) {
                if (stylePattern.matches(it)) {
                    // style
                    style = it
                } else if (variantPattern.matches(it)) {
                    // variant
                    variant = it
                } else if (weightPattern.matches(it)) {
                    // weight
                    weight = it
                } else if (stretchPattern.matches(it)) {
                    // stretch
                    stretch = it
                } else if (sizePattern.matches(it)) {
                    // size
                    size = it
                } else if (sizeOrNormalPattern.matches(it)) {
                    // line height
                    lineHeight = it
                } else if (anyPattern.matches(it)) {
                    // Anything left over, including a combined "12px/1.5" token, is taken as the
                    // family.
                    family = it
                }
            }
            if (size == null || family == null) {
                return default
            }

            return FontDelegate(
                style, variant, weight, stretch, size, lineHeight, family
            )
        }
    }

    fun getTextSizePx(context: Context): Float {
        try {
            val regex = Regex("\\d+(\\.\\d+)?")

            // Takes the first decimal number in size and treats the remaining text as the unit;
            // "10" is used if size has no digits.
            val number = regex.find(size)?.value ?: "10"
            val numberValue = number.toFloat()
            val unit = size.replace(number, "")
            // Only px is kept as raw pixels; em, rem, % and any other unit are converted as sp, so
            // "1.5em" becomes 1.5 sp scaled by the display metrics.
            val complexUnit = when (unit) {
                "px" -> TypedValue.COMPLEX_UNIT_PX
                else -> TypedValue.COMPLEX_UNIT_SP
            }
            return TypedValue.applyDimension(complexUnit, numberValue, context.resources.displayMetrics)

        } catch (e: NumberFormatException) {
            // A size that cannot be read as a float yields 0f instead of an exception.
            FLog.d("FontDelegate", "getTextSize(0) size=$size")
            return 0f
        }
    }

    fun toFont(context: Context): PaintState.Font {
        val typeface = createTypeface(context)
        val textSize = getTextSizePx(context)
        return PaintState.Font(
            typeface,
            textSize
        )
    }

    @SuppressLint("WrongConstant")
    fun createTypeface(context: Context): Typeface {
        // Families named as .ttf or .otf files are loaded from the app's assets under fonts/,
        // ignoring style and weight.
        if (family.endsWith(".ttf") || family.endsWith(".otf")) {
            return Typeface.createFromAsset(context.assets, "fonts/${family}")
        }
        if (style == "italic" && weight != null && weight.isAllDigits()) {
            // The weight-and-italic overload of Typeface.create needs API 28; older devices keep
            // italic and drop the numeric weight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Typeface.create(Typeface.create(family, Typeface.NORMAL), weight.toInt(), true)
            }
            return Typeface.create(family, Typeface.ITALIC)
        }

        if (style == "italic" && weight == "bold") {
            return Typeface.create(family, Typeface.BOLD_ITALIC)
        }

        if (style == "italic" && weight == "normal") {
            return Typeface.create(family, Typeface.ITALIC)
        }
        if (style == "italic" && weight == null) {
            return Typeface.create(family, Typeface.ITALIC)
        }

        if (style == "normal" && weight != null && weight.isAllDigits()) {
            return Typeface.create(Typeface.create(family, Typeface.NORMAL), weight.toInt())
        }
        if (style == "normal" && weight == "bold") {
            return Typeface.create(family, Typeface.BOLD)
        }
        if (style == "normal" && weight == "normal") {
            return Typeface.create(family, Typeface.NORMAL)
        }
        if (style == "normal" && weight == null) {
            return Typeface.create(family, Typeface.NORMAL)
        }

        if (style == null && weight != null && weight.isAllDigits()) {
            return Typeface.create(Typeface.create(family, Typeface.NORMAL), weight.toInt())
        }
        if (style == null && weight == "bold") {
            return Typeface.create(family, Typeface.BOLD)
        }
        if (style == null && weight == "normal") {
            return Typeface.create(family, Typeface.NORMAL)
        }
        if (style == null && weight == null) {
            return Typeface.create(family, Typeface.NORMAL)
        }

        // Reached for any style not handled above, such as oblique, and then the family is not
        // applied either.
        return Typeface.DEFAULT
    }

    /**
     * Compares every field, so two shorthands with the same parts in a different token order are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is FontDelegate) return false

        if (style != other.style) return false
        if (variant != other.variant) return false
        if (weight != other.weight) return false
        if (stretch != other.stretch) return false
        if (size != other.size) return false
        if (lineHeight != other.lineHeight) return false
        if (family != other.family) return false

        return true
    }

    override fun hashCode(): Int {
        var result = style?.hashCode() ?: 0
        result = 31 * result + (variant?.hashCode() ?: 0)
        result = 31 * result + (weight?.hashCode() ?: 0)
        result = 31 * result + (stretch?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        result = 31 * result + (lineHeight?.hashCode() ?: 0)
        result = 31 * result + family.hashCode()
        return result
    }

    override fun toString(): String {
        return "FontDelegate(style=$style, variant=$variant, weight=$weight, stretch=$stretch, size=$size, lineHeight=$lineHeight, family=$family)"
    }
}
