/*
 * Sets the context's font family to the given string.
 */
package com.syvonix.lib.applet.canvas.draw

internal object FontApplier {

    fun apply(context: CanvasContext, family: String) {
        context.setFontFamily(family)
    }

}
