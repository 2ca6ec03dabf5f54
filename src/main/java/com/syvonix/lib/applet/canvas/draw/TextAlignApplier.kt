/*
 * Passes the alignment string unchanged to the context's setTextAlign.
 */
package com.syvonix.lib.applet.canvas.draw

internal object TextAlignApplier {

    fun apply(context: CanvasContext, align: String) {
        context.setTextAlign(align)
    }

}
