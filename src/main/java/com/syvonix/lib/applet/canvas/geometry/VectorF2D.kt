/*
 * Mutable 2D float vector that keeps its unit-length direction in point, which invalidate
 * recomputes whenever x or y change. The angle, dot and cross helpers use the raw components,
 * while addTo and getCachedCopy use the unit direction.
 */
package com.syvonix.lib.applet.canvas.geometry

import android.graphics.PointF
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

class VectorF2D {
    private var x = 0f
    private var y = 0f
    private var cachedCopy: VectorF2D? = null

    // 本身为单位向量
    private val point = PointF()

    constructor() : this(0f, 0f)

    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
        invalidate()
    }

    private fun invalidate() {
        if (isZero()) {
            point.set(0f, 0f)
        } else {
            // Example: (3, 4) has length 5, so point becomes (0.6, 0.8).
            point.set(x / length(), y / length())
        }
        cachedCopy = null
    }

    override fun toString(): String {
        return "VectorF2D(x=$x, y=$y)"
    }

    fun cross(b: VectorF2D): FloatArray {
        return floatArrayOf(0f, 0f, x * b.y - b.x * y)
    }

    /**
     * The result lies in 0..π; if either vector has zero length, the division is 0/0 and the
     * result is NaN.
     */
    fun angleRadiansTo(b: VectorF2D) = acos(dot(b) / (length() * b.length()))

    fun angleDegreesTo(b: VectorF2D): Float {
        return Math.toDegrees(angleRadiansTo(b).toDouble()).toFloat()
    }

    fun dot(b: VectorF2D) = x * b.x + y * b.y

    fun length(): Float {
        return sqrt((x.pow(2) + y.pow(2)))
    }

    fun getX() = x
    fun getY() = y
    fun isZero() = x == 0f && y == 0f

    fun set(x: Float, y: Float) {
        // Equal values return early so the cached copy survives.
        if (this.x == x && this.y == y) return
        this.x = x
        this.y = y

        invalidate()
    }

    fun setFromPoints(start: PointF, end: PointF) {
        set(end.x - start.x, end.y - start.y)
    }

    fun getCachedCopy(): VectorF2D {
        var cached = cachedCopy
        if (cached == null) {
            cached = VectorF2D(point.x, point.y)
            cachedCopy = cached
        }
        return cached
    }

    fun addTo(b: VectorF2D, target: VectorF2D) {
        // Sums the two unit directions, giving a vector along the bisector of the angle between
        // them; target's own x and y hold this raw, unnormalized sum.
        target.set(point.x + b.point.x, point.y + b.point.y)
    }
}
