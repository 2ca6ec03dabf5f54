/*
 * Canvas gradient style that builds an Android Shader from JSON and installs it as the paint's
 * fill or stroke. Both setters call createGradientIfNot first. It builds the shader on first use
 * and caches it, so later calls reuse the same shader. Each stop is [offset, [r, g, b, a]]. An
 * unknown type throws only when a setter first runs, not at construction.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

import org.json.JSONArray

class GradientStyle(
    context: Canvas2DContext,
    type: String,
    private val positionJA: JSONArray,
    private val stopJA: JSONArray
) : Style(context, type) {

    /**
     * Set once on first use and never rebuilt; the JSON arrays are read only at that moment.
     */
    private lateinit var gradient: Shader

    private fun createGradientIfNot(context: Context) {
        if (::gradient.isInitialized) {
            return
        }
        // An omitted position or stop array leaves nothing to draw: the gradient is transparent.
        if (positionJA.length() == 0 || stopJA.length() == 0) {
            gradient = LinearGradient(0f, 0f, 1f, 0f, Color.TRANSPARENT, Color.TRANSPARENT, Shader.TileMode.CLAMP)
            return
        }

        when (type) {
            "radial" -> {
                val stopArray = FloatArray(stopJA.length())
                val pointArray = IntArray(stopJA.length())
                for (index in 0 until stopJA.length()) {
                    val stop = stopJA.getJSONArray(index)
                    // getDouble and getJSONArray throw JSONException on a missing or malformed
                    // stop, so one bad entry aborts building the shader.
                    stopArray[index] = stop.getDouble(0).toFloat()

                    val point = stop.getJSONArray(1)
                    // Components are reordered from [r, g, b, a] into Color.argb order. A missing
                    // entry reads as 0, so a stop without alpha is fully transparent. Example:
                    // [255, 0, 0, 128] gives half-transparent red.
                    pointArray[index] = Color.argb(
                        point.optInt(3),
                        point.optInt(0),
                        point.optInt(1),
                        point.optInt(2)
                    )
                }

                // position is [centerX, centerY, radius]; CLAMP extends the edge colours beyond
                // the radius.
                gradient = RadialGradient(
                    positionJA.getDouble(0).toFloat(),
                    positionJA.getDouble(1).toFloat(),
                    positionJA.getDouble(2).toFloat(),
                    pointArray,
                    stopArray,
                    Shader.TileMode.CLAMP
                )
            }
            "linear" -> {
                // Stops are parsed the same way as in the radial branch.
                val stopArray = FloatArray(stopJA.length())
                val pointArray = IntArray(stopJA.length())

                for (index in 0 until stopJA.length()) {
                    val stop = stopJA.getJSONArray(index)
                    stopArray[index] = stop.getDouble(0).toFloat()

                    val point = stop.getJSONArray(1)
                    pointArray[index] = Color.argb(
                        point.optInt(3),
                        point.optInt(0),
                        point.optInt(1),
                        point.optInt(2)
                    )
                }

                // positionJA is [x0, y0, x1, y1]. CLAMP extends the end colours beyond both ends
                // of the line.
                gradient = LinearGradient(
                    positionJA.getDouble(0).toFloat(),
                    positionJA.getDouble(1).toFloat(),
                    positionJA.getDouble(2).toFloat(),
                    positionJA.getDouble(3).toFloat(),
                    pointArray, stopArray, Shader.TileMode.CLAMP
                )
            }
            else -> {
                throw IllegalArgumentException("Create GradientStyle($type, $positionJA, $stopJA) error, unknown type($type).")
            }
        }

    }

    override fun setFillStyle(context: Context, paint: MyPaint) {
        createGradientIfNot(context)
        paint.setFillStyle(gradient)
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        createGradientIfNot(context)
        paint.setStrokeStyle(gradient)
    }

    override fun recycle() {

    }

}
