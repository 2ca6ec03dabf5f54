/*
 * Passes the given PaintStyle to the context as its shadow setting.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.font.PaintStyle

internal object ShadowApplier {

    fun apply(context: CanvasContext, style: PaintStyle) {
        context.setShadow(style)
    }

}
