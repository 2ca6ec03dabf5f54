/*
 * Sets the given PaintState.Font as the context's current font.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.font.PaintState.Font

internal object PatternApplier {

    fun apply(context: CanvasContext, font: Font) {
        context.setFont(font)
    }

}
