/*
 * Holds the measured width of a piece of text and four vertical extents. It is built either from
 * given values or from a Paint's current font metrics. It is an immutable value type whose equals
 * and hashCode compare all five fields through Float.compare and floatToIntBits.
 */
package com.syvonix.lib.applet.canvas.font;

import android.graphics.Paint;

public final class TextMetrics {

    public TextMetrics(float width, Paint paint) {
        // Android reports top and ascent as negative distances above the baseline, so Math.abs
        // turns every extent into a positive size. For example, ascent -12.5 becomes 12.5 and
        // descent 3.2 stays 3.2. top and bottom fill the font box fields, and ascent and descent
        // fill the actual box fields.
        this(
                width,
                Math.abs(paint.getFontMetrics().top),
                Math.abs(paint.getFontMetrics().bottom),
                Math.abs(paint.getFontMetrics().ascent),
                Math.abs(paint.getFontMetrics().descent)
        );
    }

    public TextMetrics(
            float width,
            float fontBoundingBoxAscent,
            float fontBoundingBoxDescent,
            float actualBoundingBoxAscent,
            float actualBoundingBoxDescent
    ) {
        this.width = width;
        this.fontBoundingBoxAscent = fontBoundingBoxAscent;
        this.fontBoundingBoxDescent = fontBoundingBoxDescent;
        this.actualBoundingBoxAscent = actualBoundingBoxAscent;
        this.actualBoundingBoxDescent = actualBoundingBoxDescent;
    }

    /**
     * Only the width has a getter; the other four fields are read only by equals, hashCode and
     * toString.
     */
    public final float getWidth() {
        return width;
    }

    private final float width;

    private final float fontBoundingBoxAscent;

    private final float fontBoundingBoxDescent;

    private final float actualBoundingBoxAscent;

    private final float actualBoundingBoxDescent;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (obj instanceof TextMetrics) {
                TextMetrics other = (TextMetrics) obj;
                // Float.compare treats NaN as equal to NaN and treats 0.0 as different from -0.0,
                // which keeps equals consistent with the floatToIntBits hash below.
                if (Float.compare(this.width, other.width) == 0 && Float.compare(this.fontBoundingBoxAscent, other.fontBoundingBoxAscent) == 0 && Float.compare(this.fontBoundingBoxDescent, other.fontBoundingBoxDescent) == 0 && Float.compare(this.actualBoundingBoxAscent, other.actualBoundingBoxAscent) == 0 && Float.compare(this.actualBoundingBoxDescent, other.actualBoundingBoxDescent) == 0) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(this.width);
        result = result * 31 + Float.floatToIntBits(this.fontBoundingBoxAscent);
        result = result * 31 + Float.floatToIntBits(this.fontBoundingBoxDescent);
        result = result * 31 + Float.floatToIntBits(this.actualBoundingBoxAscent);
        result = result * 31 + Float.floatToIntBits(this.actualBoundingBoxDescent);
        return result;
    }

    @Override
    public String toString() {
        return "TextMetrics(width=" + this.width + ", fontBoundingBoxAscent=" + this.fontBoundingBoxAscent + ", fontBoundingBoxDescent=" + this.fontBoundingBoxDescent + ", actualBoundingBoxAscent=" + this.actualBoundingBoxAscent + ", actualBoundingBoxDescent=" + this.actualBoundingBoxDescent + ")";
    }
}
