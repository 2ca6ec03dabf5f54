/*
 * Builds a Path whose corners can be rounded. addRoundCorner takes the pen's last point, a corner
 * point and the next point, and CornerCalculator turns them into a tangent start point, an arc
 * bounding box, and start and sweep angles. The path then draws a line to the start point and an
 * arc from there. The overrides of moveTo, lineTo, quadTo and cubicTo keep lastPoint on the pen,
 * and addRoundCorner moves it to the arc's end, so corners can be chained.
 */
package com.syvonix.lib.applet.canvas.path

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF

class RoundCornerPath : Path() {

    companion object {
        /**
         * Indexed by directionIndex; addRectCyclic walks it in order and wraps.
         */
        private val DIRECTIONS = arrayOf(
            Path.Direction.CW,
            Path.Direction.CCW
        )
    }

    /**
     * Holds scratch points and vectors that compute overwrites on every call, so the objects the
     * getters return change with the next compute and must be copied if kept.
     */
    class CornerCalculator(private val owner: RoundCornerPath) {

        private val arcBounds = RectF()
        private val previousPoint = PointF()
        private val currentPoint = PointF()
        private val nextPoint = PointF()
        private val center = PointF()
        private val startPoint = PointF()
        private val endPoint = PointF()

        private val prevVector = VectorLineF()
        private val nextVector = VectorLineF()
        private val bisector = VectorLineF()
        private val centerOffset = VectorLineF()
        private val startOffset = VectorLineF()
        private val endOffset = VectorLineF()
        private val angleVector = VectorLineF()
        private val tmpVector = VectorLineF()

        private var startAngle = 0F
        private var sweepAngle = 0F

        /**
         * Reads owner.lastPoint as the point before the corner, so the pen must first be placed
         * with moveTo, lineTo, quadTo, cubicTo or an earlier corner. Start and end are the corner
         * plus prevVector.point and nextVector.point scaled by len2, and the center is the corner
         * plus bisector.point scaled by len1. For a right angle (halfAngle π/4, as Math.sin reads
         * it in radians) and radius 10, len1 = 10 / sin(π/4) ≈ 14.14 and len2 = 10 / tan(π/4) =
         * 10.
         */
        fun compute(cx: Float, cy: Float, nx: Float, ny: Float, radius: Float) {
            previousPoint.set(owner.lastPoint.x, owner.lastPoint.y)
            currentPoint.set(cx, cy)
            nextPoint.set(nx, ny)

            prevVector.setFromPoints(currentPoint, previousPoint)
            nextVector.setFromPoints(currentPoint, nextPoint)
            bisector.setComponents(prevVector.point.x + nextVector.point.x, prevVector.point.y + nextVector.point.y)

            val halfAngle = prevVector.angleBetween(nextVector) / 2
            val len1 = radius / Math.sin(halfAngle.toDouble()).toFloat()
            val len2 = radius / Math.tan(halfAngle.toDouble()).toFloat()

            centerOffset.setComponents(bisector.point.x * len1, bisector.point.y * len1)

            center.set(currentPoint.x + centerOffset.x, currentPoint.y + centerOffset.y)

            startOffset.setComponents(prevVector.point.x * len2, prevVector.point.y * len2)
            startPoint.set(currentPoint.x + startOffset.x, currentPoint.y + startOffset.y)
            endOffset.setComponents(nextVector.point.x * len2, nextVector.point.y * len2)
            endPoint.set(currentPoint.x + endOffset.x, currentPoint.y + endOffset.y)

            val sa = calcAngle(startPoint, center, radius)
            val ea = calcAngle(endPoint, center, radius)
            // Folds the difference into [-180, 180) so the arc takes the short way: sa = 170 and
            // ea = -170 give -340, which becomes 20. A difference of exactly 180 becomes 0.
            var sweep = ea - sa
            if (sweep < -180) {
                sweep += 360
            } else if (sweep > 180) {
                sweep -= 360
            } else if (sweep == 180F) {
                sweep = 0F
            }
            sweepAngle = sweep
            arcBounds.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius)
            startAngle = sa
        }

        fun getStartPoint() = startPoint

        fun getEndPoint() = endPoint

        fun getArcBounds() = arcBounds

        fun getStartAngle() = startAngle

        fun getSweepAngle() = sweepAngle

        /**
         * 计算 endPoint 对于 center 在半径 radius 情况下的圆弧角度
         *
         * 计算规则如下：
         *      1. eVector := ( endPoint.x - center.x, endPoint.y - center.y )，即从 center ----> endPoint 的向量
         *      2. rVector := ( radius, 0 )，即半径向量
         *      3. 根据 eVector 的 y、x 方向符号，将 eVector 和 rVector 之间的夹角映射为圆弧角度
         */
        fun calcAngle(endPoint: PointF, center: PointF, radius: Float): Float {
            angleVector.setComponents(radius, 0F)
            tmpVector.setFromPoints(center, endPoint)
            val angle = angleVector.angleBetweenDegrees(tmpVector)
            val signX = tmpVector.signX()
            val signY = tmpVector.signY()
            return when {
                // Below the x axis the angle is negated; on the axis itself the x sign alone picks
                // 0 or 180, and a zero-length vector falls through to 0.
                signY < 0 -> -angle
                signY > 0 -> {
                    angle
                }
                signX > 0 -> {
                    0F
                }
                signX < 0 -> {
                    180F
                }
                else -> {
                    0F
                }
            }
        }

    }

    /**
     * Updated by the drawing overrides here and by addRoundCorner; other Path calls such as
     * rLineTo, addRect or arcTo leave it unchanged.
     */
    private val lastPoint = PointF()
    private val calculator = CornerCalculator(this)
    private var directionIndex = 0

    fun addRoundCorner(cx: Float, cy: Float, nx: Float, ny: Float, radius: Float) {
        // compute must run before the lineTo below, because lineTo overwrites lastPoint, which
        // compute reads as the previous point.
        calculator.compute(cx, cy, nx, ny, radius)
        lineTo(calculator.getStartPoint().x, calculator.getStartPoint().y)
        // Android图形系统是顺时针为正向
        arcTo(calculator.getArcBounds(), calculator.getStartAngle(), calculator.getSweepAngle(), false)
        lastPoint.set(calculator.getEndPoint())
    }

    override fun close() {
        super.close()
        directionIndex = 0
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        lastPoint.set(x3, y3)
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        lastPoint.set(x, y)
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        lastPoint.set(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        lastPoint.set(x2, y2)
    }

    override fun reset() {
        super.reset()
        directionIndex = 0
    }

    /**
     * Adds through super.addRect, which does not move lastPoint, so a following addRoundCorner
     * still reads the point from before the rectangle.
     */
    fun addRectCyclic(rect: RectF) {
        super.addRect(rect, DIRECTIONS[directionIndex])
        directionIndex = (directionIndex + 1) % DIRECTIONS.size
    }

}
