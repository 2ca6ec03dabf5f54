/*
 * Draws a Text extra as filled glyphs. x is used unchanged, while y is mapped to a baseline
 * through the paint's text-baseline handling before drawing with the fill variant of the paint.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

object FillTextDrawer : Function3<Canvas, MyPaint, Canvas2DContext.Text, Unit> {

    override fun invoke(canvas: Canvas, paint: MyPaint, text: Canvas2DContext.Text) {
        canvas.drawText(
            text.text,
            text.x,
            paint.getTextBaselineYOf(text.y),
            paint.toFillPaint()
        )
    }
}
