/*
 * Builds a step that replaces the canvas matrix outright with a six-number transform from the JSON
 * arguments, instead of multiplying onto the current matrix. The Transform and its Matrix are
 * created once per step. Each draw rebuilds that matrix from scratch, folds in the resize scale
 * and sets it on the canvas.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class SetTransformStepFactory(private val factory: CanvasFactoryMapInitializer) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, args: JSONArray): DrawStep {
        return factory.canvas2D.newStep(object : Canvas2DContext.CreateExtraAction<Canvas2DContext.Transform>() {
            override fun onCreateExtra(): Canvas2DContext.Transform {
                // The JSON values are passed in the order 0, 3, 2, 1, 4, 5, which swaps the second
                // and fourth arguments. A missing value becomes NaN.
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
                    val transformMatrix = matrix
                    // Resetting discards the previous draw's result, so repeated draws of the same
                    // step do not accumulate.
                    transformMatrix.reset()
                    // Because setMatrix throws away the resize scale, scale and translation are
                    // multiplied by xScale and yScale here, while skew is not. For example, with
                    // xScale 3, a translate of 10 becomes 30 pixels.
                    transformMatrix.postScale(scaleX * factory.canvas2D.xScale, scaleY * factory.canvas2D.yScale)
                    // With post calls, a point is scaled first, then skewed, then translated.
                    transformMatrix.postSkew(skewX, skewY)
                    transformMatrix.postTranslate(translateX * factory.canvas2D.xScale, translateY * factory.canvas2D.yScale)
                    canvas.setMatrix(transform.matrix)
                }
            }
        })
    }
}
