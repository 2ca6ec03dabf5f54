/*
 * Declares the setters a canvas implementation receives for text, line, dash, fill and shadow
 * state, plus two value types passed through them. Font carries a ready typeface and a pixel text
 * size, as built by FontDelegate.toFont. LineDash carries dash intervals with a phase.
 */
package com.syvonix.lib.applet.canvas.font

import android.graphics.Typeface

interface PaintState {

    fun setFont(font: Font)

    fun setDirection(direction: String)
    fun setTextAlign(align: Int)
    fun setLetterSpacing(letterSpacing: Float)
    fun setFontFamily(font: String)
    fun setFontWeight(font: String)
    fun setGlobalAlpha(alpha: Float)


    fun setLineWidth(lineWidth: Float)

    fun setLineCap(lineCap: String)

    fun setLineJoin(lineJoin: String)

    fun setMiterLimit(miterLimit: Float)

    fun setFillStyle(paintStyle: PaintStyle)

    fun setLineDash(lineDash: LineDash)

    fun setLineDashOffset(lineDashOffset: Float)

    fun setShadowBlur(shadowBlur: Float)

    fun setShadow(paintStyle: PaintStyle)


    class Font(val typeface: Typeface, val textSize: Float) {
        // Returns a new Font sharing the typeface, leaving this one unchanged.
        fun withTextSize(textSize: Float): Font {
            return Font(typeface, textSize)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is Font) return false

            if (typeface != other.typeface) return false
            // Float.compareTo makes NaN sizes compare equal and treats 0f and -0f as different,
            // which matches Float.hashCode below.
            if (textSize.compareTo(other.textSize) != 0) return false

            return true
        }

        override fun hashCode(): Int {
            var result = typeface.hashCode()
            result = 31 * result + textSize.hashCode()
            return result
        }

        override fun toString(): String {
            return "Font(typeface=$typeface, textSize=$textSize)"
        }


    }


    class LineDash(val intervals: FloatArray, val phase: Float) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as LineDash

            // Arrays compare by identity with ==, so contentEquals and contentHashCode compare the
            // interval values instead.
            if (!intervals.contentEquals(other.intervals)) return false
            if (phase != other.phase) return false

            return true
        }

        override fun hashCode(): Int {
            var result = intervals.contentHashCode()
            result = 31 * result + phase.hashCode()
            return result
        }

        override fun toString(): String {
            return "LineDash(intervals=${intervals.contentToString()}, phase=$phase)"
        }


    }
}
