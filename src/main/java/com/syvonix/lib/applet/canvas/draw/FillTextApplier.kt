/*
 * Forwards a text string to the context's single-argument fillText.
 */
package com.syvonix.lib.applet.canvas.draw

internal object FillTextApplier {

    fun apply(context: CanvasContext, text: String) {
        context.fillText(text)
    }

}
