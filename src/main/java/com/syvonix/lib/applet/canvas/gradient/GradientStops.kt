/*
 * Collects color stops in insertion order and exposes them as index-aligned color and offset
 * arrays for subclasses that build a Shader. Offsets are neither sorted nor range-checked here.
 */
package com.syvonix.lib.applet.canvas.gradient

import android.graphics.Shader
import java.util.UUID

/***************************************************************************************************************************
 *               备注：GradientStops 和 Shader 的关系
 ***************************************************************************************************************************/
abstract class GradientStops {

    companion object {
        /**
         * Placeholder whose createShader throws, so it must be replaced before drawing.
         */
        val EMPTY = object : GradientStops() {
            override fun createShader(): Shader {
                throw IllegalArgumentException("DO NOT USE THIS, REPLACE THIS WITH OTHER CanvasGradient")
            }
        }
    }

    private val uuid = UUID.randomUUID().toString()
    private val stops = ArrayList<Stop>()

    fun getColors(): IntArray {
        // Both getters walk stops in the same order, so colors[i] belongs to offsets[i].
        return (0 until stops.size).map { index ->
            stops[index].color
        }.toIntArray()
    }

    fun getOffsets(): FloatArray {
        return (0 until stops.size).map { index ->
            stops[index].offset
        }.toFloatArray()
    }

    fun addStop(offset: Float, color: Int) {
        stops.add(Stop(offset, color))
    }

    abstract fun createShader(): Shader?

    class Stop internal constructor(val offset: Float, val color: Int)
}
