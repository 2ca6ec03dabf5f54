package com.syvonix.lib.applet.canvas.geometry

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.tan

/**
 * Circle arc of a given radius fitted into the corner formed by two lines.
 */
class CornerArc {
    companion object

    /**
     * Both angles are in degrees and are set by compute. The start angle is measured from the
     * positive x axis, and the end angle is the signed sweep from the first tangent point to the
     * second.
     */
    var startAngle = 0f
        private set
    var endAngle = 0f
        private set

    private val startPoint = PointF()
    private val controlPoint = PointF()
    private val endPoint = PointF()
    private val incomingVector = VectorF2D()
    private val outgoingVector = VectorF2D()
    private val center = PointF()
    private val bisector = VectorF2D()
    private val tangentStartVector = VectorF2D()
    private val tangentEndVector = VectorF2D()
    private val baseAxis = VectorF2D(1f, 0f)

    private val bounds = RectF()
    private val tangentPoint1 = PointF()
    private val tangentPoint2 = PointF()

    fun getBounds() = bounds
    fun getTangentPoint1() = tangentPoint1

    /**
     * Fits a circle of [radius] into the corner (x1, y1) - (x2, y2) - (x3, y3) and computes its bounds,
     * tangent points and angles.
     */
    fun compute(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, radius: Float) {
        startPoint.set(x1, y1)
        controlPoint.set(x2, y2)
        endPoint.set(x3, y3)

        // Both edge vectors point away from the corner (x2, y2), so the angle between them is the
        // corner's interior angle.
        incomingVector.setFromPoints(controlPoint, startPoint)
        outgoingVector.setFromPoints(controlPoint, endPoint)

        // theta is half the corner angle. A right-angle corner gives theta = 45°.
        val theta = incomingVector.angleRadiansTo(outgoingVector) / 2
        // The circle's center lies on the bisector at r / sin(theta) from the corner. With radius
        // 10 at a right angle, that is about 14.14.
        val centerDistance = radius / sin(theta)

        // This adds the two unit edge directions, so the result lies along the corner's bisector.
        // getCachedCopy below scales it to unit length.
        incomingVector.addTo(outgoingVector, bisector)

        center.set(
            x2 + bisector.getCachedCopy().getX() * centerDistance,
            y2 + bisector.getCachedCopy().getY() * centerDistance
        )

        // 以 center 为圆的 bounds
        val cx = center.x
        val cy = center.y
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // Each tangent point is r / tan(theta) from the corner along its edge. With radius 10 at a
        // right angle, that is 10.
        val tanDistance = radius / tan(theta)

        // getCachedCopy yields unit directions, so each tangent point lands exactly tanDistance
        // along its edge.
        tangentPoint1.set(x2 + incomingVector.getCachedCopy().getX() * tanDistance, y2 + incomingVector.getCachedCopy().getY() * tanDistance)
        tangentPoint2.set(x2 + outgoingVector.getCachedCopy().getX() * tanDistance, y2 + outgoingVector.getCachedCopy().getY() * tanDistance)

        tangentStartVector.setFromPoints(center, tangentPoint1)
        tangentEndVector.setFromPoints(center, tangentPoint2)

        // The sign of the z component gives the turn direction from the first tangent to the
        // second, and that sign is applied to the unsigned sweep.
        val crossZ = tangentStartVector.cross(tangentEndVector)[2]
        endAngle = (crossZ / abs(crossZ)) * tangentStartVector.angleDegreesTo(tangentEndVector)
        // angleDegreesTo is acos-based and lies in 0..180, so the sign comes from the z component.
        val startCrossZ = baseAxis.cross(tangentStartVector)[2]
        val startUnsigned = tangentStartVector.angleDegreesTo(baseAxis)
        startAngle = if (startCrossZ < 0) -startUnsigned else startUnsigned
    }
}
