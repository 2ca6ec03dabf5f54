/*
 * Translates a canvas composite-operation name into an Android PorterDuff mode and wraps it in a
 * PorterDuffXfermode inside the builder lambda; the draw callback only assigns that object to the
 * paint's xfermode.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class GlobalCompositeOperationStepFactory(private val outer: PaintFactoryMapLambda) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(type: String, arr: JSONArray): DrawStep {
        return CreateExtraAction
            .builder {
                // The names are matched exactly and case-sensitively, and "lighter" maps to ADD.
                // Any unlisted name, or a missing argument, falls through to SRC, so the source
                // pixels replace the destination.
                val xfermode = when (arr.optString(0)) {
                    "source-atop" -> PorterDuff.Mode.SRC_ATOP
                    "source-in" -> PorterDuff.Mode.SRC_IN
                    "source-out" -> PorterDuff.Mode.SRC_OUT
                    "source-over" -> PorterDuff.Mode.SRC_OVER
                    "destination-atop" -> PorterDuff.Mode.DST_ATOP
                    "destination-in" -> PorterDuff.Mode.DST_IN
                    "destination-out" -> PorterDuff.Mode.DST_OUT
                    "destination-over" -> PorterDuff.Mode.DST_OVER
                    "lighter" -> PorterDuff.Mode.ADD
                    "xor" -> PorterDuff.Mode.XOR
                    "darken" -> PorterDuff.Mode.DARKEN
                    "lighten" -> PorterDuff.Mode.LIGHTEN
                    "multiply" -> PorterDuff.Mode.MULTIPLY
                    "overlay" -> PorterDuff.Mode.OVERLAY
                    "screen" -> PorterDuff.Mode.SCREEN
                    // 未知模式使用SRC
                    else -> PorterDuff.Mode.SRC
                }
                // Because the mode is resolved inside the builder, the draw callback performs no
                // string lookup and only sets the prepared xfermode.
                PorterDuffXfermode(xfermode)
            }
            .onDraw { canvas, paint, xfermode -> paint.xfermode = xfermode }
            .createStep(outer.outer)
    }
}
