/*
 * Sets the context's line width to the given float.
 */
package com.syvonix.lib.applet.canvas.draw

internal object LineWidthApplier {

    fun apply(context: CanvasContext, width: Float) {
        context.setLineWidth(width)
    }

}
