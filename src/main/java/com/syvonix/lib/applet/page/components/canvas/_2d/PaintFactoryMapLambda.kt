/*
 * Builds the lookup from paint-setting command names to draw-action factories, each wrapped by
 * outer.factory. Most entries delegate to dedicated step factories, some constructed with the
 * context and some with this object. Font family, font weight and line cap are defined inline with
 * CreateExtraAction, where the builder block reads the first JSON argument as a string and onDraw
 * applies that value to the paint. Every call to invoke creates a new map and new factory
 * instances.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

class PaintFactoryMapLambda(
    val outer: Canvas2DContext
) : Function0<Map<String, OnDrawActionFactory>> {

    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
            "setStrokeStyle" to outer.factory(StrokeStyleStepFactory(outer)),
            "setFillStyle" to outer.factory(FillStyleStepFactory(this)),
            "setLineWidth" to outer.factory(LineWidthStepFactory(this)),
            "setFont" to outer.factory(FontStepFactory(this)),
            "setFontSize" to outer.factory(FontSizeStepFactory(this)),
            "setFontStyle" to outer.factory(FontStyleStepFactory(this)),
            "setFontFamily" to outer.factory { _, array ->
                Canvas2DContext.CreateExtraAction.builder {
                    array.optString(0)
                }.onDraw { _, paint, it -> paint.setFontFamily(it) }.createStep(outer)
            },
            "setFontWeight" to outer.factory { _, array ->
                Canvas2DContext.CreateExtraAction.builder {
                    array.optString(0)
                }.onDraw { _, paint, it -> paint.setFontWeight(it) }.createStep(outer)
            },
            "setLineCap" to outer.factory { _, array ->
                Canvas2DContext.CreateExtraAction.builder {
                    array.optString(0)
                }.onDraw { _, paint, value ->
                    if (value in Canvas2DContext.LINE_CAPS) {
                        paint.strokeCap = Paint.Cap.valueOf(value.uppercase())
                    }
                }.createStep(outer)
            },
            "setLineDash" to outer.factory(LineDashStepFactory(outer)),
            "setLineJoin" to outer.factory(LineJoinStepFactory(outer)),
            "setMiterLimit" to outer.factory(MiterLimitStepFactory(outer)),
            "setShadow" to outer.factory(ShadowStepFactory(outer)),
            "setTextAlign" to outer.factory(TextAlignStepFactory(outer)),
            "setTextBaseline" to outer.factory(TextBaselineStepFactory(outer)),
            "setGlobalAlpha" to outer.factory(GlobalAlphaStepFactory(this)),
            "setGlobalCompositeOperation" to outer.factory(GlobalCompositeOperationStepFactory(this)),
            "setLineDashOffset" to outer.factory(LineDashOffsetStepFactory(this))
        )
    }

}
