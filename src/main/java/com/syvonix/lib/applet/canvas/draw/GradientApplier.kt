/*
 * Installs the given PaintStyle as the context's fill style for later fills.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.font.PaintStyle

internal object GradientApplier {

    fun apply(context: CanvasContext, style: PaintStyle) {
        context.setFillStyle(style)
    }

}
