/*
 * Wraps a nested list of path commands into one named DrawStepGroup that ends by drawing the path.
 * A path reset is put in front when the list does not open with beginPath. A scale-only canvas
 * matrix goes before everything when any step is a state action. A closing step applies the last
 * recorded state's transform, draws with the paint from toStrokePaint and clears that state.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup
import org.json.JSONArray

internal class PathStepFactory(private val owner: PathFactoryMapBuilder) :
    Function2<String, JSONArray, DrawStepGroup> {

    override fun invoke(name: String, json: JSONArray): DrawStepGroup {
        val steps = owner.context.parse(json).toMutableList()
        // An empty command list yields an empty group, so nothing is reset or drawn.
        if (steps.isNotEmpty()) {
            if (steps[0].name != "beginPath") {
                steps.add(0, owner.context.thePath { _, _, path -> path.reset() })
            }
            if (owner.context.hasAction(steps, "state")) {
                // Inserted at index 0 after the reset, so this matrix step runs first.
                steps.add(0, Canvas2DContext.CreateExtraAction.builder { Matrix() }
                    .onDraw { canvas, _, matrix ->
                        canvas.getMatrix(matrix)
                        matrix.reset()
                        matrix.postScale(
                            owner.context.xScale,
                            owner.context.yScale
                        )
                        canvas.setMatrix(matrix)
                    }
                    .createStep(owner.context))
            }
            steps.add(owner.context.thePath { canvas, paint, path ->
                owner.context.onDrawStates.lastState?.let {
                    val matrix = it.matrix
                    canvas.getMatrix(matrix)
                    matrix.reset()
                    matrix.postScale(
                        it.scaleX * owner.context.xScale,
                        it.scaleY * owner.context.yScale
                    )
                    matrix.postSkew(it.skewX, it.skewY)
                    // Translation is posted after scale and skew, so it is multiplied by the
                    // context scale directly: translateX 10 with xScale 2 moves 20 pixels.
                    matrix.postTranslate(
                        it.translateX * owner.context.xScale,
                        it.translateY * owner.context.yScale
                    )
                    canvas.setMatrix(matrix)
                }
                canvas.drawPath(path, paint.toStrokePaint())
                // Clearing the state here keeps a later group from reusing this transform.
                owner.context.onDrawStates.lastState = null
            })
        }
        return DrawStepGroup(steps).apply {
            this.name = name
        }
    }

}
