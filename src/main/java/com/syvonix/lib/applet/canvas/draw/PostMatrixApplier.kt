/*
 * Passes the first six array values to the canvas transform call, unlike MatrixApplier, which uses
 * setTransform.
 */
package com.syvonix.lib.applet.canvas.draw

internal object PostMatrixApplier : (CanvasContext, FloatArray) -> Unit {

    override fun invoke(canvas: CanvasContext, values: FloatArray) {
        canvas.transform(values[0], values[1], values[2], values[3], values[4], values[5])
    }
}
