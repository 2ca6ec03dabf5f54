/*
 * Clears a RectF area on the context, turning its corners back into x, y, width and height.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.RectF

internal object ClearRectApplier {

    fun apply(context: CanvasContext, rect: RectF) {
        context.clearRect(rect.left, rect.top, rect.width(), rect.height())
    }

}
