/*
 * Builds a draw step that multiplies the canvas's current matrix by a six-number transform read
 * from the JSON arguments. The numbers are parsed once, when the step's extra is created, into a
 * Transform that owns its own Matrix. On each draw, the canvas matrix is copied into that Matrix,
 * the translate, skew and scale are pre-concatenated, and the result is set back on the canvas.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class ApplyTransformStepFactory(private val factory: CanvasFactoryMapInitializer) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, args: JSONArray): DrawStep {
        return factory.canvas2D.newStep(object : Canvas2DContext.CreateExtraAction<Canvas2DContext.Transform>() {
            override fun onCreateExtra(): Canvas2DContext.Transform {
                // The JSON values are passed in the order 0, 3, 2, 1, 4, 5, so the second and
                // fourth arguments trade places. A missing value comes back from optDouble as NaN.
                return Canvas2DContext.Transform(
                    args.optDouble(0).toFloat(),
                    args.optDouble(3).toFloat(),
                    args.optDouble(2).toFloat(),
                    args.optDouble(1).toFloat(),
                    args.optDouble(4).toFloat(),
                    args.optDouble(5).toFloat(),
                    Matrix()
                )
            }

            override fun onDraw(
                canvas: Canvas,
                paint: MyPaint,
                transform: Canvas2DContext.Transform
            ) {
                with(transform) {
                    // Reusing the Matrix allocated in onCreateExtra avoids a new allocation on
                    // each redraw.
                    canvas.getMatrix(matrix)
                    matrix.run {
                        // Pre-concatenated, so the transform applies in the current user space (as
                        // translate and rotate do), and all of it is applied unmultiplied because
                        // the current matrix already carries the resize scale.
                        preTranslate(translateX, translateY)
                        // Each pre call multiplies on the right, so a point is scaled first, then
                        // skewed, then translated, and only then mapped by the existing matrix.
                        preSkew(skewX, skewY)
                        preScale(scaleX, scaleY)
                    }
                    // The combined matrix replaces the canvas matrix for all later steps.
                    canvas.setMatrix(transform.matrix)
                }
            }
        })
    }
}
