package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF

import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Maps each draw command name to the factory that builds its step; names must match the incoming
 * command strings exactly.
 */
internal class CanvasFactoryMapInitializer(private val context: Canvas2DContext) :
    () -> Map<String, OnDrawActionFactory> {
    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
            "setSize" to context.factory(SetSize(this)),
            "clearRect" to context.factory(ClearRect(this)),
            "fillText" to context.factory(FillText(this)),
            "strokeText" to context.factory(StrokeText(this)),
            "save" to context.factory { _, _ ->
                Canvas2DContext.CreateExtraAction.builder { MyPaint() }
                    .onDraw { canvas, paint, savedPaint ->
                        // Remember the current paint and canvas state so "restore" can bring them back
                        savedPaint.set(paint)
                        context.savedPaints.push(savedPaint)
                        // The save count from canvas.save() is pushed together with the saved
                        // paint, so restore pops one of each.
                        context.onDrawStates.saveCountStack.push(canvas.save())
                    }
                    .createStep(context)
            },
            "restore" to context.factory { _, _ ->
                context.onDrawOnly { canvas, paint ->
                    if (context.savedPaints.isEmpty()) {
                        // A restore with no matching save is ignored, leaving paint and canvas
                        // untouched.
                        return@onDrawOnly
                    }
                    paint.set(context.savedPaints.pop())
                    // restoreToCount also undoes any deeper saves made after this one.
                    canvas.restoreToCount(context.onDrawStates.saveCountStack.pop())
                }
            },
            "rotate" to context.factory { _, args ->
                context.newStep(object : Canvas2DContext.CreateExtraAction<Float>() {
                    override fun onCreateExtra(): Float {
                        // The angle arrives in radians and Canvas.rotate expects degrees, so
                        // 1.5708 becomes about 90.
                        return Math.toDegrees(args.optDouble(0).orDefault(0)).toFloat()
                    }

                    override fun onDraw(canvas: Canvas, paint: MyPaint, extraData: Float) {
                        canvas.rotate(extraData)
                    }
                })
            },
            "scale" to context.factory { _, args ->
                Canvas2DContext.CreateExtraAction.builder {
                    // Only scaleX and scaleY are set; skew and translate are zero, so postSkew and
                    // postTranslate leave the matrix unchanged.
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
                            // Post-concatenated onto the current matrix, so the scale applies
                            // after the existing transform in device space.
                            postScale(extraData.scaleX, extraData.scaleY)
                            postSkew(extraData.skewX, extraData.skewY)
                            postTranslate(
                                extraData.translateX * context.xScale,
                                extraData.translateY * context.yScale
                            )
                        }
                        canvas.setMatrix(extraData.matrix)
                    }
                    .createStep(context)
            },
            "translate" to context.factory { _, args ->
                context.newStep(object : Canvas2DContext.CreateExtraAction<PointF>() {
                    override fun onCreateExtra(): PointF {
                        return PointF(
                            args.optDouble(0).toFloat(),
                            args.optDouble(1).toFloat()
                        )
                    }

                    override fun onDraw(canvas: Canvas, paint: MyPaint, extraData: PointF) {
                        canvas.translate(extraData.x, extraData.y)
                    }
                })
            },
            "setTransform" to context.factory(SetTransform(this)),
            "transform" to context.factory(TransformOp(this)),
            "drawImage" to context.factory(DrawImage(this)),
            "preloadImage" to context.factory(PreloadImage(this))
        )
    }
}
