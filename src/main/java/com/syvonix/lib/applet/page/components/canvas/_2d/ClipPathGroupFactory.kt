/*
 * Parses a clip action's child steps into a DrawStepGroup that builds a path and then clips the
 * canvas to it. Around non-empty children it may insert a leading scale step and a close step, and
 * it always appends the clip step last. An empty child list yields an empty group with none of
 * these.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix

import com.syvonix.lib.applet.canvas.path.RoundCornerPath
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup

import org.json.JSONArray

internal class ClipPathGroupFactory(private val context: Canvas2DContext) :
    (String, JSONArray) -> DrawStepGroup {

    override fun invoke(action: String, data: JSONArray): DrawStepGroup {
        // The flag is true only across the parse below, and clipPath is emptied before the new
        // group is built.
        context.isClipping = true
        context.clipPath.reset()
        val children = ArrayList(context.parse(data))
        if (children.isNotEmpty()) {
            if (context.hasAction(children, "state")) {
                // Put at index 0 so the canvas matrix becomes plain context scale before any child
                // draws.
                children.add(0, CreateExtraAction.builder(ClipMatrix).onDraw(ClipStateDraw()).createStep(context))
            }
            // The close step is added only when no child at all is a closePath action.
            if (!context.hasAction(children, "closePath")) {
                val last = children.last()
                if (last.name != "closePath") {
                    children.add(context.thePath(ClipClosePath))
                }
            }
            children.add(context.thePath(ClipPathDraw()))
        }
        context.isClipping = false
        return DrawStepGroup(children).apply {
            name = action
        }
    }

    /**
     * 裁剪的绘制
     */
    private inner class ClipPathDraw : (Canvas, MyPaint, RoundCornerPath) -> Unit {
        override fun invoke(canvas: Canvas, paint: MyPaint, path: RoundCornerPath) {
            val count = canvas.save()
            // A negative clipSaveCount means unset, so only the save count of the first clip is
            // stored.
            if (context.clipSaveCount < 0) {
                context.clipSaveCount = count
            }
            // Applies the last recorded state: for example, scaleX 2 with xScale 1.5 gives an x
            // scale of 3, and translateX 10 becomes 15.
            context.onDrawStates.lastState?.let {
                val matrix = it.matrix
                canvas.getMatrix(matrix)
                matrix.reset()
                matrix.postScale(it.scaleX * context.xScale, it.scaleY * context.yScale)
                matrix.postSkew(it.skewX, it.skewY)
                matrix.postTranslate(it.translateX * context.xScale, it.translateY * context.yScale)
                canvas.setMatrix(matrix)
            }
            canvas.clipPath(path)
            // The path is emptied and the state cleared after clipping, so the next group starts
            // with neither.
            path.reset()
            context.onDrawStates.lastState = null
        }
    }

    /**
     * 自身的缩放动作的绘制
     */
    private inner class ClipStateDraw : (Canvas, MyPaint, Matrix) -> Unit {
        override fun invoke(canvas: Canvas, paint: MyPaint, extra: Matrix) {
            canvas.getMatrix(extra)
            extra.reset()
            extra.postScale(context.xScale, context.yScale)
            canvas.setMatrix(extra)
        }
    }

}
