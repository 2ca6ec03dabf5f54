/*
 * Defines the fill and stroke contract for canvas paint styles, and builds the concrete style from
 * a JSON array whose first element names its kind.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

import org.json.JSONArray

abstract class Style(val canvasContext: Canvas2DContext, val type: String) {

    companion object {

        /**
         * For example, ["pattern", path, "repeat"] gives a PatternStyle. "normal" reads a color
         * array at index 1, and gradients take optional arrays at indexes 1 and 2 that default to
         * empty. A missing required entry makes getString or getJSONArray throw JSONException, and
         * an unknown type throws IllegalArgumentException.
         */
        fun create(canvasContext: Canvas2DContext, rawJson: JSONArray): Style {
            val type = rawJson.getString(0)
            return when (type) {
                "normal" -> ColorStyle(canvasContext, type, rawJson.getJSONArray(1))
                "pattern" -> PatternStyle(
                    canvasContext,
                    type,
                    rawJson.getString(1),
                    rawJson.getString(2)
                )
                "linear", "radial" -> GradientStyle(
                    canvasContext,
                    type,
                    rawJson.optJSONArray(1) ?: JSONArray(),
                    rawJson.optJSONArray(2) ?: JSONArray()
                )
                else -> throw IllegalArgumentException("Create Style($type) error, unknown type($type).")
            }
        }
    }

    abstract fun setFillStyle(context: Context, paint: MyPaint)

    abstract fun setStrokeStyle(context: Context, paint: MyPaint)

    abstract fun recycle()
}
