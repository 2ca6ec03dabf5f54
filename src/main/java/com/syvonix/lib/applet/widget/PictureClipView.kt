/*
 * Keeps one Matrix that maps bitmap pixels to view coordinates, and a frame rectangle in view
 * coordinates. reset() rebuilds both: layoutFrame() places the frame, then the matrix is set so
 * the picture covers it. Drags, pinches and rotate() post further transforms onto that same
 * matrix. onDraw paints through the matrix and shades everything outside the frame, and
 * clippedBitmap renders through the same matrix into a bitmap the frame's shape. The frame depends
 * on the view's size, so onSizeChanged, setBitmapResource and setAspectRatio all end in reset().
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * The image editor's crop view, written from its callers: the picture under a crop frame (of the
 * [setAspectRatio] ratio, else most of the view), moved by a drag, zoomed by a pinch, turned a
 * quarter by [rotate]; [reset] puts it back as given; [clippedBitmap] is the part under the frame.
 */
class PictureClipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private var ratioWidth = 0
    private var ratioHeight = 0
    /**
     * Each gesture post-concatenates onto this, so every new move acts in view space on top of the
     * earlier ones.
     */
    private val matrix = Matrix()
    /**
     * In view coordinates; it stays empty until the view has a size.
     */
    private val frame = RectF()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shade = Paint().apply { color = Color.argb(160, 0, 0, 0) }
    private val border = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    /**
     * Where the dragging pointer was on the last event, so each move pans by the difference.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scaling about the pinch's focus keeps the point under the fingers still on screen.
            matrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            invalidate()
            return true
        }
    })

    fun setBitmapResource(bitmap: Bitmap?) {
        this.bitmap = bitmap
        reset()
    }

    fun setAspectRatio(width: Int, height: Int) {
        ratioWidth = width
        ratioHeight = height
        reset()
    }

    fun rotate() {
        // Turns about the frame's centre; four calls bring the picture back to where it started.
        matrix.postRotate(90f, frame.centerX(), frame.centerY())
        invalidate()
    }

    /** The picture unturned, filling the frame, centred on it. */
    fun reset() {
        layoutFrame()
        matrix.reset()
        // With no picture the matrix stays identity and the view just redraws blank.
        val picture = bitmap ?: return invalidate()
        if (!frame.isEmpty) {
            // The larger factor makes the picture cover the frame with no gaps. For example, a
            // 400x400 picture under an 800x600 frame gets scales 2 and 1.5 and takes 2, so it is
            // drawn 800x800 and, once centred, overflows by 100 above and below.
            val scale = maxOf(frame.width() / picture.width, frame.height() / picture.height)
            matrix.postScale(scale, scale)
            matrix.postTranslate(frame.centerX() - picture.width * scale / 2, frame.centerY() - picture.height * scale / 2)
        }
        invalidate()
    }

    /** The part of the picture under the frame, at the picture's own scale; null with no picture. */
    val clippedBitmap: Bitmap?
        get() {
            val picture = bitmap ?: return null
            // Before layout there is no frame, so the whole picture is returned as it is.
            if (frame.isEmpty) return picture
            val values = FloatArray(9).also { matrix.getValues(it) }
            // The hypotenuse gives the scale whatever the turn: after a quarter turn MSCALE_X is 0
            // and MSKEW_Y carries it. At scale 2, an 800-wide frame yields a 400-pixel-wide
            // output.
            val scale = Math.hypot(values[Matrix.MSCALE_X].toDouble(), values[Matrix.MSKEW_Y].toDouble()).toFloat()
            val width = maxOf(1, Math.round(frame.width() / scale))
            val height = maxOf(1, Math.round(frame.height() / scale))
            val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            // Together with the translate, this maps the frame's top-left to (0,0) and its size
            // onto the output. Drawing through the same matrix then reproduces exactly what the
            // frame shows.
            canvas.scale(width / frame.width(), height / frame.height())
            canvas.translate(-frame.left, -frame.top)
            canvas.drawBitmap(picture, matrix, paint)
            return out
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        reset()
    }

    private fun layoutFrame() {
        // The view inset by a tenth on each side: a 1000x800 view gives an 800x640 room starting
        // at (100,80).
        val room = RectF(0f, 0f, width.toFloat(), height.toFloat()).apply { inset(width * 0.1f, height * 0.1f) }
        if (ratioWidth <= 0 || ratioHeight <= 0 || room.isEmpty) {
            frame.set(room)
            return
        }
        // The largest rectangle of the ratio that fits in the room. A 1:1 ratio in 800x640 takes
        // scale 640, giving a 640x640 frame centred in the room.
        val scale = minOf(room.width() / ratioWidth, room.height() / ratioHeight)
        val w = ratioWidth * scale
        val h = ratioHeight * scale
        frame.set(room.centerX() - w / 2, room.centerY() - h / 2, room.centerX() + w / 2, room.centerY() + h / 2)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When one of two fingers lifts, the drag goes on from the finger that stays, so
                // the picture does not jump to the lifted one's spot.
                val index = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
            }
            MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress && event.pointerCount == 1) {
                matrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                invalidate()
            }
        }
        // Claiming every event keeps the move and up events coming after the down.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val picture = bitmap ?: return
        canvas.drawBitmap(picture, matrix, paint)
        val outside = Path().apply {
            // Even-odd filling of the view's rectangle plus the frame's leaves only the area
            // outside the frame to be shaded.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(frame, Path.Direction.CW)
        }
        canvas.drawPath(outside, shade)
        canvas.drawRect(frame, border)
    }
}
