/*
 * Draws 2D canvas commands onto the Android Canvas that a CanvasHost exposes. Path commands such
 * as moveTo, lineTo, arc and arcTo only change the current RoundCornerPath, and stroke, fill or
 * clip later consume it. Style setters are passed to DefaultPaintState, which also supplies the
 * fill, stroke and image paints used for drawing. Every call that touches the canvas goes through
 * draw, which does nothing while the host is not ready and logs any exception thrown while
 * drawing. save and restore move three stacks together: the canvas save stack, the paint state's
 * own stack, and pathStack.
 */
package com.syvonix.lib.applet.painter

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.font.DefaultPaintState
import com.syvonix.lib.applet.canvas.font.PaintState
import com.syvonix.lib.applet.canvas.font.PaintStyle
import com.syvonix.lib.applet.canvas.font.TextMetrics
import com.syvonix.lib.applet.canvas.path.RoundCornerPath
import com.syvonix.lib.applet.canvas.image.BitmapBuffer
import com.syvonix.lib.applet.canvas.image.BitmapSource
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.util.Stack
import kotlin.math.PI
import kotlin.math.min

/**
 * Members of PaintState that this class does not override go straight to paintState through the
 * `by` delegation, so this object and paintState share one set of style values.
 */
class Painter2D(
        private val canvasTarget: CanvasHost,
        private val paintState: DefaultPaintState = DefaultPaintState()
) : CanvasContext, PaintState by paintState {

    /**
     * The canvas is read from the host on every access, so draw uses whatever canvas the host
     * holds at that moment.
     */
    private val androidCanvas: Canvas
        get() = canvasTarget.androidCanvas
    // for save & restore constructing path
    private var path = RoundCornerPath()
    /**
     * save pushes the current path here and restore pops it back, so a path built before save
     * comes back after restore.
     */
    private val pathStack = Stack<RoundCornerPath>()
    // the canvas's save count before this painter's first save; the host may keep its own saves
    private var baseSaveCount = 1
    /**
     * Scratch path for appendPath; it is reset before each use, so nothing carries over between
     * calls.
     */
    private val tempPath = RoundCornerPath()
    // temp variables for reuse
    private val bounds = RectF()
    private val srcRect = Rect()
    private val dstRect = Rect()
    /**
     * Reused by setTransform and transform to build the matrix that is then set on the canvas.
     */
    private val matrix = Matrix()

    override fun arc(
            x: Float,
            y: Float,
            radius: Float,
            startAngle: Float,
            endAngle: Float,
            anticlockwise: Boolean
    ) {
        // Incoming angles are radians; PI / 2 becomes 90 degrees.
        val startAngleDeg = (startAngle / PI * 180).toFloat()
        val endAngleDeg = (endAngle / PI * 180).toFloat()
        bounds.set(x - radius, y - radius, x + radius, y + radius)
        val sweep = endAngleDeg - startAngleDeg
        // For example, start 0 and end 2 * PI give a sweep of 360, and 360 % 360 == 0, so two
        // 180-degree arcs are added. A zero sweep is excluded here and reaches the else branch.
        if (sweep != 0f && sweep % 360 == 0f) {
            // Covers the full oval. This can't be represented by `arcTo` only, so draw two half-oval.
            val direction = if (sweep < 0) -180f else 180f
            path.arcTo(bounds, startAngleDeg, direction) // first half-oval
            path.arcTo(bounds, startAngleDeg + direction, direction) // second half-oval
        } else {
            // Anticlockwise with start 0° and end 90° gives 90 - 360 = -270. Clockwise with start
            // 270° and end 90° gives 90 + 360 - 270 = 180, so the sweep always runs in the
            // requested direction.
            val finalSweep = if (anticlockwise) {
                if (endAngleDeg > startAngleDeg) sweep - 360 else sweep
            } else {
                if (endAngleDeg < startAngleDeg) endAngleDeg + 360 - startAngleDeg else sweep
            }
            path.arcTo(bounds, startAngleDeg, finalSweep)
        }
    }

    override fun setTransform(
            horizontalScaling: Float,
            horizontalSkewing: Float,
            verticalSkewing: Float,
            verticalScaling: Float,
            horizontalMoving: Float,
            verticalMoving: Float
    ) {
        matrix.reset()
        // The host density is folded into scale and translation, so user units become pixels. With
        // densityX 2, a horizontal move of 10 becomes 20 px. The matrix replaces the current
        // canvas matrix rather than combining with it.
        matrix.postScale(
                horizontalScaling * canvasTarget.densityX,
                verticalScaling * canvasTarget.densityY
        )
        // Matrix.postSkew takes (kx, ky), so verticalSkewing is the x skew factor here.
        matrix.postSkew(verticalSkewing, horizontalSkewing)
        matrix.postTranslate(
                horizontalMoving * canvasTarget.densityX,
                verticalMoving * canvasTarget.densityY
        )
        draw {
            it.setMatrix(matrix)
        }
    }

    override fun bezierCurveTo(cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float, x: Float, y: Float) {
        path.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y)
    }

    override fun createPattern(imageAsSource: String): TextMetrics {
        return paintState.createPattern(imageAsSource)
    }

    override fun fillRect(x: Float, y: Float, width: Float, height: Float) {
        draw {
            it.drawRect(x, y, x + width, y + height, paintState.fillPaint())
        }
    }

    override fun setLineCap(type: String) {
        paintState.setLineCap(type)
    }

    override fun save() {
        draw {
            // The canvas save count is recorded only on this painter's first save, so reset can
            // rewind to it without touching saves the host made earlier.
            if (pathStack.isEmpty()) baseSaveCount = it.saveCount
            it.save()
            paintState.save()
            pathStack.push(path)
            // Path commands after save start on an empty path, and the earlier path is kept on the
            // stack.
            path = RoundCornerPath()
        }
    }

    override fun clip() {
        draw {
            it.clipPath(path)
        }
    }

    /**
     * Clear up all styles which were set.
     */
    override fun reset() {
        draw {
            // The canvas is rewound only when this painter has saved. The current path itself is
            // not cleared here.
            if (pathStack.isNotEmpty()) it.restoreToCount(baseSaveCount)
            pathStack.clear()
            paintState.reset()
        }
    }

    override fun setShadowBlur(value: Float) {
        paintState.setShadowBlur(value)
    }

    override fun setShadowColor(color: Int) {
        paintState.setShadowColor(color)
    }

    override fun setShadowOffsetX(value: Float) {
        paintState.setShadowOffset(value, null)
    }

    override fun setShadowOffsetY(value: Float) {
        paintState.setShadowOffset(null, value)
    }

    override fun setLineDashOffset(value: Float) {
        paintState.setLineDashOffset(value)
    }

    override fun stroke() {
        draw {
            it.drawPath(path, paintState.strokePaint())
        }
    }

    override fun beginPath() {
        path.reset()
    }

    override fun setFontWeight(value: String) {
        paintState.setFontWeight(value)
    }

    override fun setMiterLimit(value: Float) {
        paintState.setMiterLimit(value)
    }

    override fun lineTo(x: Float, y: Float) {
        path.lineTo(x, y)
    }

    override fun clearRect(x: Float, y: Float, width: Float, height: Float) {
        draw {
            // The clip is wrapped in save/restore so it does not outlast this call. CLEAR mode
            // zeroes the pixels inside the rect whatever the paint state holds.
            it.save()
            it.clipRect(x, y, x + width, y + height)
            it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            it.restore()
        }
    }

    override fun quadraticCurveTo(cpx: Float, cpy: Float, x: Float, y: Float) {
        path.quadTo(cpx, cpy, x, y)
    }

    override fun setLineJoin(type: String) {
        paintState.setLineJoin(type)
    }

    override fun fill() {
        draw {
            it.drawPath(path, paintState.fillPaint())
        }
    }

    override fun setLineWidth(value: Float) {
        paintState.setLineWidth(value)
    }

    override fun restore() {
        draw {
            // The canvas starts with a save count of 1. A restore with nothing left to undo does
            // nothing, and the paint state and path stay as they are.
            if (it.saveCount > 1) {
                it.restore()
                paintState.restore()
                path = pathStack.pop()
            }
        }
    }

    override fun translate(x: Float, y: Float) {
        draw {
            it.translate(x, y)
        }
    }

    override fun setGlobalAlpha(alpha: Float) {
        paintState.setGlobalAlpha(alpha)
    }

    override fun setLetterSpacing(value: Float) {
        paintState.setLetterSpacing(value)
    }

    override fun setShadow(textShadow: PaintStyle) {
        paintState.setShadow(textShadow)
    }

    override fun setDirection(value: String) {
        paintState.setDirection(value)
    }

    override fun serialize(json: JSONObject): String {
        // This context can only draw, so serializing to JSON always throws.
        throw UnsupportedOperationException("Do not call this method. This method only available in WebCanvasContext2D")
    }

    override fun fillText(text: String, x: Float, y: Float) {
        draw {
            // y goes through adjustTextY before drawing, so the text baseline held in paintState
            // affects where the text lands vertically.
            it.drawText(text, x, paintState.adjustTextY(y), paintState.fillPaint())
        }
    }

    override fun moveTo(x: Float, y: Float) {
        path.moveTo(x, y)
    }

    override fun addRect(x: Float, y: Float, width: Float, height: Float) {
        // The rectangle is built in the scratch path and then appended, so the current path keeps
        // its earlier segments.
        path.appendPath {
            it.addRectCyclic(RectF(x, y, x + width, y + height))
        }
    }

    override fun setFont(font: PaintState.Font) {
        paintState.setFont(font)
    }

    override fun setStrokePaint(color: PaintStyle) {
        paintState.setStrokePaint(color)
    }

    override fun setFontFamily(value: String) {
        paintState.setFontFamily(value)
    }

    override fun strokeRect(x: Float, y: Float, width: Float, height: Float) {
        draw {
            it.drawRect(x, y, x + width, y + height, paintState.strokePaint())
        }
    }

    override fun strokeText(text: String, x: Float, y: Float) {
        draw {
            it.drawText(text, x, paintState.adjustTextY(y), paintState.strokePaint())
        }
    }

    override fun setTextAlign(align: Int) {
        paintState.setTextAlign(align)
    }

    override fun setTextAlign(align: String) {
        // Maps CSS-style names onto the Int overload: "center" gives 1, "right" or "end" gives 2,
        // and any other string, "left" included, gives 0.
        paintState.setTextAlign(
            when (align) {
                "center" -> 1
                "right", "end" -> 2
                else -> 0
            }
        )
    }

    override fun setTextBaseline(baseline: String) {
        paintState.setTextBaseline(baseline)
    }

    override val paint: PaintState.Font
        get() = paintState.font

    override fun arcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
        // (x1, y1) is the corner point and (x2, y2) sets the direction of the outgoing edge;
        // RoundCornerPath adds the rounded join.
        return path.addRoundCorner(x1, y1, x2, y2, radius)
    }

    override fun closePath() {
        path.close()
    }

    override fun setLineDash(lineDash: PaintState.LineDash) {
        paintState.setLineDash(lineDash)
    }

    override fun rotate(angle: Float) {
        draw {
            // Radians are converted to degrees, so PI becomes 180.
            it.rotate((angle / PI * 180).toFloat())
        }
    }

    override fun scale(scaleX: Float, scaleY: Float) {
        draw {
            it.scale(scaleX, scaleY)
        }
    }

    override fun transform(
            horizontalScaling: Float,
            horizontalSkewing: Float,
            verticalSkewing: Float,
            verticalScaling: Float,
            horizontalMoving: Float,
            verticalMoving: Float
    ) {
        // The current canvas matrix, density scaling from setTransform included, is read first,
        // and the new values are pre-multiplied so they apply in the current user space. If the
        // host is not ready, matrix keeps its previous contents.
        draw { canvas ->
            canvas.getMatrix(matrix)
        }
        // the moving values are applied first, so scale and skew do not alter the offset
        matrix.preTranslate(horizontalMoving, verticalMoving)
        matrix.preScale(horizontalScaling, verticalScaling)
        // preSkew comes last, so the combined scale-then-skew has entries scaleX*kx and scaleY*ky.
        // Dividing by the scaling gets back the requested values: horizontalScaling 2 and
        // verticalSkewing 1 give kx 0.5, and 2 * 0.5 = 1.
        matrix.preSkew(
                verticalSkewing / horizontalScaling,
                horizontalSkewing / verticalScaling
        )
        draw {
            it.setMatrix(matrix)
        }
    }

    override fun drawImage(
            image: BitmapSource,
            sx: Int,
            sy: Int,
            sWidth: Int,
            sHeight: Int,
            dx: Int,
            dy: Int,
            dWidth: Int,
            dHeight: Int
    ) {
        draw {
            // A source with no bitmap draws nothing.
            val bitmap = image.bitmap ?: return@draw
            // The source rect is clamped to the image size. With sx 10, sWidth 100 and an image 50
            // wide, the right edge becomes 50 instead of 110.
            srcRect.set(sx, sy, min(sWidth + sx, image.getWidth()), min(sy + sHeight, image.getHeight()))
            dstRect.set(dx, dy, dWidth + dx, dHeight + dy)
            it.drawBitmap(bitmap, srcRect, dstRect, paintState.imagePaint())
        }
    }

    override fun flush() {
        canvasTarget.flush()
    }

    override fun createImageData(sw: Int, sh: Int, sx: Int, sy: Int): BitmapBuffer {
        TODO("Not yet implemented")
    }

    override fun putImageData(
            imageData: BitmapBuffer,
            x: Int,
            y: Int,
            dirtyX: Int,
            dirtyY: Int,
            dirtyWidth: Int,
            dirtyHeight: Int
    ) {
        // The dirty rect is in imageData coordinates and is moved by (x, y) on the canvas. With x
        // 5, dirtyX 2 and dirtyWidth 3, source columns 2..5 map to canvas 7..10.
        srcRect.set(dirtyX, dirtyY, dirtyX + dirtyWidth, dirtyY + dirtyHeight)
        dstRect.set(x + dirtyX, y + dirtyY, x + dirtyWidth + dirtyX, y + dirtyHeight + dirtyY)
        draw {
            it.drawBitmap(imageData.bitmap, srcRect, dstRect, paintState.imagePaint())
        }
    }

    /**
     * Synchronized on this painter, so draw blocks from different threads do not interleave.
     * Errors are printed and logged and never reach the caller, so a failed command is silently
     * dropped.
     */
    @Synchronized
    private fun draw(block: (Canvas) -> Unit) {
        if (!canvasTarget.isReady()) {
            return
        }
        try {
            block(androidCanvas)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w(TAG, null, e)
        }
    }

    /**
     * Builds a shape in tempPath through block and then appends it to this path.
     */
    private fun RoundCornerPath.appendPath(block: (RoundCornerPath) -> Unit) {
        tempPath.reset()
        block(tempPath)
        addPath(tempPath)
    }

    companion object {
        private const val TAG = "Painter2D"
    }

}
