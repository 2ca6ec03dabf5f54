/*
 * Passes the first six array values to setTransform in index order, so an array shorter than six
 * throws.
 */
package com.syvonix.lib.applet.canvas.draw

internal object MatrixApplier : (CanvasContext, FloatArray) -> Unit {

    override fun invoke(canvas: CanvasContext, values: FloatArray) {
        canvas.setTransform(values[0], values[1], values[2], values[3], values[4], values[5])
    }
}
