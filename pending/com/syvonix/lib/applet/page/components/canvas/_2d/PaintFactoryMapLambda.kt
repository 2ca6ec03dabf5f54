package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Builds the table from command name to the factory that turns that command's JSON arguments into
 * a draw step. A new map is created on every call.
 */
internal class PaintFactoryMapLambda(
    private val context: Canvas2DContext
) : Function0<Map<String, OnDrawActionFactory>> {

    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
            "setStrokeStyle" to context.factory(StrokeStyleFactory(this)),
            "setFillStyle" to context.factory(FillStyleFactory(this)),
            "setLineWidth" to context.factory(LineWidthFactory(this)),
            "setFont" to context.factory(FontFactory(this)),
            "setFontSize" to context.factory(FontSizeFactory(this)),
            "setFontStyle" to context.factory(FontStyleFactory(this)),
            "setFontFamily" to context.factory { _, array ->
                Canvas2DContext.CreateExtraAction.builder {
                    // If the argument is absent, optString gives an empty string rather than null,
                    // and that value is still assigned to the paint.
                    array.optString(0)
                }.onDraw { _, paint, it -> paint.fontFamily = it }.createStep(context)
            },
            "setFontWeight" to context.factory { _, array ->
                Canvas2DContext.CreateExtraAction.builder {
                    array.optString(0)
                }.onDraw { _, paint, it -> paint.fontWeight = it }.createStep(context)
            },
            "setLineCap" to context.factory { _, array ->
                Canvas2DContext.CreateExtraAction.builder {
                    array.optString(0)
                }.onDraw { _, paint, value ->
                    if (value in Canvas2DContext.LINE_CAPS) {
                        // The membership check keeps valueOf from throwing on an unknown name. Cap
                        // constants are uppercase, so "round" maps to ROUND.
                        paint.strokeCap = Paint.Cap.valueOf(value.toUpperCase())
                    }
                }.createStep(context)
            },
            "setLineDash" to context.factory(LineDashFactory(this)),
            "setLineJoin" to context.factory(LineJoinFactory(this)),
            "setMiterLimit" to context.factory(MiterLimitFactory(this)),
            "setShadow" to context.factory(ShadowFactory(this)),
            "setTextAlign" to context.factory(TextAlignFactory(this)),
            "setTextBaseline" to context.factory(TextBaselineFactory(this)),
            "setGlobalAlpha" to context.factory(GlobalAlphaFactory(this)),
            "setGlobalCompositeOperation" to context.factory(GlobalCompositeOperationFactory(this)),
            "setLineDashOffset" to context.factory(LineDashOffsetFactory(this))
        )
    }

}
