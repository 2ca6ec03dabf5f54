/*
 * Parses a path action's child steps into a DrawStepGroup that builds a path and fills it.
 * Non-empty children get a reset step unless they start with beginPath, a leading scale step when
 * any child is a state action, a close step unless the last child is closePath, and a final fill
 * step. An empty child list yields an empty group.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix

import com.syvonix.lib.applet.canvas.path.RoundCornerPath
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup

import org.json.JSONArray

internal class PathGroupFactory(private val context: Canvas2DContext) :
    (String, JSONArray) -> DrawStepGroup {

    override fun invoke(action: String, data: JSONArray): DrawStepGroup {
        val children = ArrayList(context.parse(data))
        if (children.isNotEmpty()) {
            // Without a leading beginPath, the shared path is reset so segments left from earlier
            // steps don't carry into this fill.
            if (children[0].name != "beginPath") {
                children.add(0, context.thePath(ResetDraw))
            }
            if (context.hasAction(children, "state")) {
                // Inserted at 0 after the reset, so the order becomes scale, reset, then the
                // children.
                children.add(0, CreateExtraAction.builder(GroupMatrix).onDraw(ScaleStateDraw()).createStep(context))
            }
            val last = children.last()
            // Only the last child is checked here, whereas the clip group checks every child.
            if (last.name != "closePath") {
                children.add(context.thePath(ClosePathDraw))
            }
            children.add(context.thePath(FillPathDraw()))
        }
        return DrawStepGroup(children).apply {
            name = action
        }
    }

    /**
     * 填充路径的绘制
     */
    private inner class FillPathDraw :
        (Canvas, MyPaint, RoundCornerPath) -> Unit {

        override fun invoke(canvas: Canvas, paint: MyPaint, path: RoundCornerPath) {
            // This is the same transform as the clip step: lastState scale and translate are
            // multiplied by context scale, while skew is not.
            context.onDrawStates.lastState?.let {
                val matrix = it.matrix
                canvas.getMatrix(matrix)
                matrix.reset()
                matrix.postScale(it.scaleX * context.xScale, it.scaleY * context.yScale)
                matrix.postSkew(it.skewX, it.skewY)
                matrix.postTranslate(it.translateX * context.xScale, it.translateY * context.yScale)
                canvas.setMatrix(matrix)
            }
            canvas.drawPath(path, paint.toFillPaint())
            // Cleared so that the transform applies to this fill only.
            context.onDrawStates.lastState = null
        }
    }

    /**
     * 自身的缩放动作的绘制
     */
    private inner class ScaleStateDraw : (Canvas, MyPaint, Matrix) -> Unit {
        override fun invoke(canvas: Canvas, paint: MyPaint, extra: Matrix) {
            canvas.getMatrix(extra)
            extra.reset()
            extra.postScale(context.xScale, context.yScale)
            canvas.setMatrix(extra)
        }
    }
}
