/*
 * Builds a step that gives the canvas a logical width and height and scales drawing so that size
 * fills the physical canvas. onPrepare stores the requested size, and onDraw applies it. The
 * current scale factors are kept in canvas2D's xScale and yScale, where other steps such as
 * setTransform read them.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class ResizeStepFactory(private val factory: CanvasFactoryMapInitializer) : Function2<String, JSONArray, DrawStep> {

    override fun invoke(method: String, args: JSONArray): DrawStep {
        return factory.canvas2D.newStep(object : Canvas2DContext.SizeChangeAction() {
            override fun onPrepare(paint: MyPaint, size: Canvas2DContext.SizeF) {
                size.setSize(args.optDouble(0).toFloat(), args.optDouble(1).toFloat())
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, size: Canvas2DContext.SizeF) {
                // A zero width or height would produce an infinite scale, so such a resize leaves
                // both the canvas and the scale factors untouched.
                if (size.width != 0f && size.height != 0f) {
                    // Existing content is wiped before the scale changes.
                    CanvasUtils.clear(canvas)
                    // Undo the previous scale before applying the one for the new size
                    canvas.scale(1f / factory.canvas2D.xScale, 1f / factory.canvas2D.yScale)
                    // For example, a 1080-pixel-wide canvas resized to width 360 gets xScale 3, so
                    // one logical unit covers three pixels.
                    factory.canvas2D.xScale = canvas.width / size.width
                    factory.canvas2D.yScale = canvas.height / size.height
                    canvas.scale(factory.canvas2D.xScale, factory.canvas2D.yScale)
                }
            }
        })
    }
}
