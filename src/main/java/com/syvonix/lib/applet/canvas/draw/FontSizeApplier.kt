/*
 * Builds a font from the context's paint with the given text size and sets it.
 */
package com.syvonix.lib.applet.canvas.draw

internal object FontSizeApplier {

    fun apply(context: CanvasContext, size: Float) {
        context.setFont(context.paint.withTextSize(size))
    }

}
