/*
 * Maps canvas command names to step factories, each wrapped through context.factory. Most inline
 * entries build a path step with context.thePath, where a prepareFun reads the command's
 * parameters into a value such as To, Rect or State, and an onDraw lambda later applies that value
 * to the RoundCornerPath. Stroke, fill, clip, arc and curve commands go to separate factory
 * classes. The "state" entry depends on order, because it reads and replaces
 * context.onDrawStates.lastState.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Keeps the context for the inline entries below. PathStepFactory and ArcStepFactory are handed
 * this builder itself, while the other factory classes get the context directly.
 */
class PathFactoryMapBuilder(
    internal val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory> {

    /**
     * Every call builds a new map with new factory instances, so two calls never share factories.
     */
    override fun invoke(): Map<String, OnDrawActionFactory> {
        // When a numeric parameter is missing, moveTo and lineTo fall back to 0, while rect and
        // state get org.json's NaN.
        return mapOf(
            "strokePath" to context.factory(PathStepFactory(this)),

            "fillPath" to context.factory(PathGroupFactory(context)),

            "clip" to context.factory(ClipPathGroupFactory(context)),

            "state" to context.factory { state, params ->
                val step = context.thePath(
                    prepareFun = {
                        val jsonObject = params.getJSONObject(0)
                        val a = jsonObject.optDouble("a").toFloat()
                        val b = jsonObject.optDouble("b").toFloat()
                        val c = jsonObject.optDouble("c").toFloat()
                        val d = jsonObject.optDouble("d").toFloat()
                        val e = jsonObject.optDouble("e").toFloat()
                        val f = jsonObject.optDouble("f").toFloat()
                        // State takes the matrix values in the order a, d, c, b, e, f
                        Canvas2DContext.State(a, d, c, b, e, f)
                    },
                    onDraw = { canvas, paint, path, newState ->
                        // Apply the previous state's matrix before this state replaces it
                        context.onDrawStates.lastState?.let { last ->
                            path.transform(last.matrix)
                        }
                        context.onDrawStates.lastState = newState
                    }
                )
                // Only this entry reads the factory's first argument, and it stores it as the
                // step's name. For states S1 then S2, if no state has been recorded yet, the S1
                // step only records S1. The S2 step then transforms the path by S1's matrix and
                // records S2.
                step.name = state
                step
            },

            "beginPath" to context.factory { _, _ ->
                context.thePath(onDraw = { canvas, paint, path ->
                    path.reset()
                })
            },

            "closePath" to context.factory { _, _ ->
                context.thePath(onDraw = { canvas, paint, path ->
                    path.close()
                })
            },

            "moveTo" to context.factory { _, params ->
                context.thePath(
                    prepareFun = {
                        val x = params.optDouble(0, 0.0).toFloat()
                        val y = params.optDouble(1, 0.0).toFloat()
                        Canvas2DContext.To(x, y)
                    },
                    onDraw = { canvas, paint, path, to ->
                        path.moveTo(to.x, to.y)
                    }
                )
            },

            "lineTo" to context.factory { _, params ->
                context.thePath(
                    prepareFun = {
                        val x = params.optDouble(0, 0.0).toFloat()
                        val y = params.optDouble(1, 0.0).toFloat()
                        Canvas2DContext.To(x, y)
                    },
                    onDraw = { canvas, paint, path, to ->
                        path.lineTo(to.x, to.y)
                    }
                )
            },

            "rect" to context.factory { _, params ->
                context.thePath(
                    prepareFun = {
                        val x = params.optDouble(0).toFloat()
                        val y = params.optDouble(1).toFloat()
                        val w = params.optDouble(2).toFloat()
                        val h = params.optDouble(3).toFloat()
                        Canvas2DContext.Rect(x, y, w, h)
                    },
                    onDraw = { canvas, paint, path, rect ->
                        path.addRectCyclic(rect.rect)
                    }
                )
            },

            "arc" to context.factory(ArcStepFactory(this)),

            "arcTo" to context.factory(ArcToFactory(context)),

            "bezierCurveTo" to context.factory(BezierCurveToFactory(context)),

            "quadraticCurveTo" to context.factory(QuadraticCurveToFactory(context))
        )
    }
}
