/*
 * Converts an Android RectF's edges to an origin plus a width and height, then adds that rectangle
 * to the canvas.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.RectF

internal object RectFApplier : (CanvasContext, RectF) -> Unit {

    override fun invoke(canvas: CanvasContext, rect: RectF) {
        canvas.addRect(rect.left, rect.top, rect.width(), rect.height())
    }
}
