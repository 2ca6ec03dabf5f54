/*
 * Strokes the text of a TextPosition at its x and y coordinates on the context.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.TextPosition

internal object StrokeColorApplier {

    fun apply(context: CanvasContext, color: TextPosition) {
        context.strokeText(color.text, color.x, color.y)
    }

}
