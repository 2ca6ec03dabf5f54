/*
 * Restores the context's saved state; the Unit value carries nothing.
 */
package com.syvonix.lib.applet.canvas.draw

internal object RestoreStateApplier {

    fun apply(context: CanvasContext, value: Unit) {
        context.restore()
    }

}
