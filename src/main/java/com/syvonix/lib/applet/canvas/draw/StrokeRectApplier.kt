/*
 * Strokes a RectF outline, passing left, top, width and height to the context.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.RectF

internal object StrokeRectApplier {

    fun apply(context: CanvasContext, rect: RectF) {
        context.strokeRect(rect.left, rect.top, rect.width(), rect.height())
    }

}
