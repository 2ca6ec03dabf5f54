/*
 * Starts a new path on the context; the Unit argument is ignored.
 */
package com.syvonix.lib.applet.canvas.draw

internal object ResetPathApplier {

    fun apply(context: CanvasContext, value: Unit) {
        context.beginPath()
    }

}
