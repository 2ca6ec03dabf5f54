/*
 * Builds the table that maps a 2D canvas command name, such as "fillText" or "rotate", to a
 * factory that turns the command's JSON arguments into a draw step. Every entry goes through
 * canvas2D.factory. Some hand the work to step factory classes that receive this initializer, and
 * others are written inline. Inline steps parse their arguments once into an extra value when the
 * step is created, then apply that value to the Android Canvas on each draw. "save" and "restore"
 * share canvas2D.savedPaints and onDrawStates.saveCountStack, so each restore undoes the most
 * recent save still on those stacks.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF

import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Implements a no-argument function type, and each call builds a fresh map with new factory
 * instances.
 */
internal class CanvasFactoryMapInitializer(val canvas2D: Canvas2DContext) :
    () -> Map<String, OnDrawActionFactory> {
    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
            "setSize" to canvas2D.factory(ResizeStepFactory(this)),
            "clearRect" to canvas2D.factory(ClearRectStepFactory(this)),
            "fillText" to canvas2D.factory(FillTextStepFactory(this)),
            "strokeText" to canvas2D.factory(StrokeTextStepFactory(this)),
            "save" to canvas2D.factory { _, _ ->
                Canvas2DContext.CreateExtraAction.builder { MyPaint() }
                    .onDraw { canvas, paint, savedPaint ->
                        // Remember the current paint and canvas state so "restore" can bring them back
                        savedPaint.set(paint)
                        // savedPaint is the MyPaint made by the builder block, separate from the
                        // live paint, so later paint changes leave the snapshot intact.
                        canvas2D.savedPaints.push(savedPaint)
                        // canvas.save() returns the count that restoreToCount needs to balance
                        // this save, so restore unwinds to exactly this point even if nested saves
                        // were never restored.
                        canvas2D.onDrawStates.saveCountStack.push(canvas.save())
                    }
                    .createStep(canvas2D)
            },
            "restore" to canvas2D.factory { _, _ ->
                canvas2D.onDrawOnly { canvas, paint ->
                    if (canvas2D.savedPaints.isEmpty()) {
                        // A restore with nothing saved does nothing, and it leaves the canvas and
                        // both stacks as they are.
                        return@onDrawOnly
                    }
                    // The paint and canvas states are popped together, which relies on save having
                    // pushed onto both stacks in the same step.
                    paint.set(canvas2D.savedPaints.pop())
                    canvas.restoreToCount(canvas2D.onDrawStates.saveCountStack.pop())
                }
            },
            "rotate" to canvas2D.factory { _, args ->
                canvas2D.newStep(object : Canvas2DContext.CreateExtraAction<Float>() {
                    override fun onCreateExtra(): Float {
                        // The argument is in radians, while Canvas.rotate takes degrees, so for
                        // example 1.5708 becomes about 90.0.
                        return Math.toDegrees(args.optDouble(0).orDefault(0)).toFloat()
                    }

                    override fun onDraw(canvas: Canvas, paint: MyPaint, extraData: Float) {
                        canvas.rotate(extraData)
                    }
                })
            },
            "scale" to canvas2D.factory { _, args ->
                Canvas2DContext.CreateExtraAction.builder {
                    // Only the scale factors are filled in, and skew and translation stay zero, so
                    // the postSkew and postTranslate below add nothing to the scale.
                    Canvas2DContext.Transform(
                        args.optDouble(0).toFloat(),
                        args.optDouble(1).toFloat(),
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        Matrix()
                    )
                }
                    .onDraw { canvas, _, extraData ->
                        canvas.getMatrix(extraData.matrix)
                        extraData.matrix.apply {
                            // Pre-concatenated onto the current matrix, so the scale applies
                            // in the current user space, as translate and rotate do.
                            preScale(extraData.scaleX, extraData.scaleY)
                            postSkew(extraData.skewX, extraData.skewY)
                            postTranslate(
                                extraData.translateX * canvas2D.xScale,
                                extraData.translateY * canvas2D.yScale
                            )
                        }
                        // setMatrix replaces the whole canvas matrix, which keeps earlier
                        // transforms because extraData.matrix was first filled from this canvas by
                        // getMatrix.
                        canvas.setMatrix(extraData.matrix)
                    }
                    .createStep(canvas2D)
            },
            "translate" to canvas2D.factory { _, args ->
                canvas2D.newStep(object : Canvas2DContext.CreateExtraAction<PointF>() {
                    override fun onCreateExtra(): PointF {
                        return PointF(
                            args.optDouble(0).toFloat(),
                            args.optDouble(1).toFloat()
                        )
                    }

                    override fun onDraw(canvas: Canvas, paint: MyPaint, extraData: PointF) {
                        // Unlike the translation in the scale step, these offsets are not
                        // multiplied by canvas2D.xScale or yScale.
                        canvas.translate(extraData.x, extraData.y)
                    }
                })
            },
            "setTransform" to canvas2D.factory(SetTransformStepFactory(this)),
            "transform" to canvas2D.factory(ApplyTransformStepFactory(this)),
            "drawImage" to canvas2D.factory(DrawImageStepFactory(this)),
            "preloadImage" to canvas2D.factory(UnsupportedStepFactory(this))
        )
    }
}
