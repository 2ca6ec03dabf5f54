/*
 * Fills the text of a TextPosition at its x and y coordinates on the context.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.TextPosition

internal object FillColorApplier {

    fun apply(context: CanvasContext, color: TextPosition) {
        context.fillText(color.text, color.x, color.y)
    }

}
