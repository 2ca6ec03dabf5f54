/*
 * Turns JSON draw commands into DrawStep objects and replays them onto an Android Canvas. parse
 * looks up each command's method in a merged factory map and falls back to an unsupported-step
 * factory. newDrawEvent and putImageData create steps and put them into drawSteps under its lock,
 * then ask the ICanvas to render. onDraw resets the state that all steps share (one paint, one
 * path, the clip path and the save stacks), scales by the pixel ratio and runs each kept step in
 * order. A step therefore sees whatever earlier steps of the same redraw left on the paint and
 * path.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.path.RoundCornerPath
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import com.syvonix.lib.applet.utils.asyncTask
import org.json.JSONArray
import java.io.File
import java.nio.ByteBuffer
import java.util.Stack
import kotlin.math.roundToInt

/**
 * The "2d" context of a canvas. Draw commands ({method, data}) become draw steps, kept until the
 * next draw that does not reserve them, and replayed from a fresh paint on every redraw of the
 * canvas. Logical (CSS) units are scaled to the canvas's pixels by xScale/yScale.
 */
open class Canvas2DContext(override val iCanvas: ICanvas) : ICanvasContext {

    companion object {
        private const val TAG = "Canvas2DContext"
        /**
         * Standard 2D-canvas keyword values for text alignment, line joins and line caps.
         */
        val TEXT_ALIGNS = listOf("left", "right", "center", "start", "end")
        val LINE_JOINS = listOf("bevel", "round", "miter")
        val LINE_CAPS = listOf("butt", "round", "square")
    }

    /**
     * Read through iCanvas on each access rather than cached.
     */
    val context: Context
        get() = iCanvas.getContext()

    /**
     * Refreshed at the start of each onDraw, so a density change takes effect on the next redraw;
     * with density 2.0, a logical 10 becomes 20 pixels.
     */
    var xScale: Float = iCanvas.getPixelRatioX()
    var yScale: Float = iCanvas.getPixelRatioY()

    /** Set while a clip group is parsed, so that its path steps build the clip path. */
    var isClipping = false
    val clipPath = RoundCornerPath()
    /**
     * Reset to -1 at the start of each onDraw, together with the clip path and the save stacks.
     */
    var clipSaveCount = -1
    /**
     * Cleared at the start of each onDraw, so a save with no restore in one redraw does not carry
     * into the next.
     */
    val savedPaints = Stack<MyPaint>()
    val onDrawStates = OnDrawStates()

    private val path = RoundCornerPath()
    /**
     * The one paint that ActionStep hands to every step's onCreate, onPrepare and onDraw.
     */
    private val paint = NewPaintProvider()
    /**
     * Every read and write of this list in this class happens under its own lock.
     */
    private val drawSteps = mutableListOf<DrawStep>()
    /**
     * Built on first use from three maps joined with Kotlin's Map.plus, so for a method name found
     * in more than one map, the later map's entry wins.
     */
    private val factories: Map<String, OnDrawActionFactory> by lazy {
        CanvasFactoryMapInitializer(this)() + PaintFactoryMapLambda(this)() + PathFactoryMapBuilder(this)()
    }
    /**
     * Used for any method name that has no entry in factories.
     */
    private val unsupported by lazy { factory(UnsupportedStepFactory(CanvasFactoryMapInitializer(this))) }

    fun factory(block: (String, JSONArray) -> DrawStep): OnDrawActionFactory = FactoryAdapter(block)

    /**
     * ActionStep binds the action to this context's shared paint.
     */
    fun newStep(action: OnDrawAction): DrawStep = ActionStep(action)

    fun onDrawOnly(block: (Canvas, MyPaint) -> Unit): DrawStep = newStep(OnDrawOnlyAction(block))

    /**
     * The target is chosen when the factory runs, not at draw time, so a step made while
     * isClipping keeps drawing into clipPath on every replay.
     */
    fun thePath(onDraw: (Canvas, MyPaint, RoundCornerPath) -> Unit): DrawStep {
        val target = if (isClipping) clipPath else path
        return onDrawOnly { canvas, paint -> onDraw(canvas, paint, target) }
    }

    fun <T> thePath(
        prepareFun: () -> T,
        onDraw: (Canvas, MyPaint, RoundCornerPath, T) -> Unit
    ): DrawStep {
        val target = if (isClipping) clipPath else path
        // prepareFun runs inside the supplier, so it runs once, at the step's onCreate, while the
        // target path was already fixed at parse time.
        return CreateExtraAction.builder { Pair(target, prepareFun()) }
            .onDraw(ThePathCallback(onDraw))
            .createStep(this)
    }

    /** Steps of a list of {method, data} commands; an unknown method gives an unsupported step. */
    fun parse(actions: JSONArray): List<DrawStep> {
        val steps = ArrayList<DrawStep>()
        for (i in 0 until actions.length()) {
            // Entries that are not JSON objects are skipped, and a missing data array becomes an
            // empty one; for example, [{"method":m,"data":[1]}, 5] gives one step.
            val action = actions.optJSONObject(i) ?: continue
            val method = action.optString("method")
            val data = action.optJSONArray("data") ?: JSONArray()
            steps.add((factories[method] ?: unsupported).create(method, data))
        }
        return steps
    }

    /**
     * Matches the name stored through setName, such as the "putImageData" name.
     */
    fun hasAction(steps: List<DrawStep>, name: String): Boolean = steps.any { it.name == name }

    /** A drawCanvas call: its steps replace the kept ones unless [reserve] is set. */
    fun newDrawEvent(actions: JSONArray, reserve: Boolean) {
        val steps = parse(actions)
        // onCreate runs before the steps are added under the lock, so a redraw never replays a
        // step that has not been created.
        steps.forEach { it.onCreate() }
        synchronized(drawSteps) {
            // Without reserve the old steps are released inside the lock, so onDraw cannot replay
            // a step that is being recycled; with reserve the new steps are appended.
            if (!reserve) {
                ReleaseDrawSteps(drawSteps)
            }
            drawSteps.addAll(steps)
        }
        invalidate()
    }

    fun invalidate() {
        iCanvas.renderer()
    }

    open fun onSizeChanged(width: Int, height: Int) {
        invalidate()
    }

    /**
     * Resetting the shared state first makes every redraw start from the same paint and path;
     * otherwise paint changes made by the last step would leak into the first steps of the next
     * redraw.
     */
    open fun onDraw(canvas: Canvas) {
        paint.reset()
        path.reset()
        clipPath.reset()
        savedPaints.clear()
        onDrawStates.saveCountStack.clear()
        onDrawStates.lastState = null
        clipSaveCount = -1
        xScale = iCanvas.getPixelRatioX()
        yScale = iCanvas.getPixelRatioY()
        // restoreToCount(count) undoes the scale and also any saves that steps leave unbalanced.
        val count = canvas.save()
        canvas.scale(xScale, yScale)
        synchronized(drawSteps) {
            // onPrepare and onDraw alternate per step, so a step's onPrepare sees the paint as the
            // previous step's onDraw left it.
            drawSteps.forEach {
                it.onPrepare()
                it.onDraw(canvas)
            }
        }
        canvas.restoreToCount(count)
    }

    fun release() {
        // Runs under the same lock that onDraw holds, so release never overlaps a replay.
        synchronized(drawSteps) {
            ReleaseDrawSteps(drawSteps)
        }
    }

    /** Width of the text in logical units with the paint the last draw ended with. */
    fun measureText(text: String): Float = paint.measureText(text)

    /** RGBA bytes of a logical rectangle of the canvas, at logical size. */
    fun getImageData(x: Int, y: Int, width: Int, height: Int): ImageData {
        val bitmap = iCanvas.getBitmap()
        // The logical rectangle is scaled to pixels; with a scale of 2, (10, 0, 20, 20) crops
        // pixels (20, 0, 40, 40). A rectangle outside the bitmap makes createBitmap throw
        // IllegalArgumentException.
        val crop = Bitmap.createBitmap(
            bitmap,
            (x * xScale).roundToInt(),
            (y * yScale).roundToInt(),
            (width * xScale).roundToInt(),
            (height * yScale).roundToInt()
        )
        // Scaled back to the logical size with filtering, so the 20 x 20 example fills a buffer of
        // 20*20*4 = 1600 bytes.
        val scaled = Bitmap.createScaledBitmap(crop, width, height, true)
        val buffer = ByteBuffer.allocate(width * height * 4)
        scaled.copyPixelsToBuffer(buffer)
        return ImageData(buffer.array(), width, height)
    }

    /** Puts the dirty part of RGBA [data] ([width] x [height]) at (x, y) as a kept step. */
    fun putImageData(
        data: ByteArray,
        width: Int,
        height: Int,
        x: Float,
        y: Float,
        dirtyX: Int,
        dirtyY: Int,
        dirtyWidth: Int,
        dirtyHeight: Int
    ) {
        val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // copyPixelsFromBuffer throws if data holds fewer than width*height*4 bytes; the dirty
        // rectangle must also lie inside width x height.
        image.copyPixelsFromBuffer(ByteBuffer.wrap(data))
        val dirty = Bitmap.createBitmap(image, dirtyX, dirtyY, dirtyWidth, dirtyHeight)
        val step = CreateExtraAction.builder { dirty }
            .onDraw { canvas, _, bitmap ->
                val dst = RectF(x + dirtyX, y + dirtyY, x + dirtyX + dirtyWidth, y + dirtyY + dirtyHeight)
                canvas.drawBitmap(bitmap, null, dst, Paint().apply {
                    // SRC replaces the destination pixels, alpha included, instead of blending
                    // over them.
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                })
            }
            .onRecycle(PutImageDataRecycle)
            .createStep(this)
        // The name lets hasAction find this step.
        step.name = "putImageData"
        // This step skips newDrawEvent, so it is created here and always appended, never replacing
        // the kept steps.
        step.onCreate()
        synchronized(drawSteps) {
            drawSteps.add(step)
        }
        invalidate()
    }

    /** Saves a logical rectangle of the canvas to a png/jpg file in [file] (a directory). */
    open fun canvasToTempFilePath(
        file: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        successCallback: (File) -> Unit,
        failCallback: (Throwable) -> Unit
    ) {
        // Uses the scale from the last onDraw; destWidth or destHeight of 0 or less falls back to
        // the pixel size, and a quality of 0.8 becomes 80.
        val xInPx = (x * xScale).roundToInt()
        val yInPx = (y * yScale).roundToInt()
        val widthInPx = (width * xScale).roundToInt()
        val heightInPx = (height * yScale).roundToInt()
        FLog.d(TAG, "canvasToTempFilePath(${iCanvas.canvasId}, $xInPx, $yInPx, $widthInPx, $heightInPx)")
        asyncTask(
            SaveCanvasToTempFile(
                iCanvas.getBitmap(),
                xInPx,
                yInPx,
                widthInPx,
                heightInPx,
                if (destWidth > 0) destWidth else widthInPx,
                if (destHeight > 0) destHeight else heightInPx,
                file,
                fileType,
                IsPngFileType(fileType),
                (quality * 100).roundToInt()
            )
        ).onSuccess(FileSuccessCallback(successCallback))
            .onFailure(FailureCallback(failCallback))
            .create(context)
            .start()
    }

    /**
     * As an inner class, each call passes the context's paint field to the action.
     */
    private inner class ActionStep(private val action: OnDrawAction) : DrawStep {
        private var stepName = ""

        override fun onCreate() = action.onCreate(paint)

        override fun onPrepare() = action.onPrepare(paint)

        override fun onDraw(canvas: Canvas) = action.onDraw(canvas, paint)

        override fun onRecycle() = action.onRecycle()

        override fun getName(): String = stepName

        override fun setName(name: String) {
            stepName = name
        }
    }

    /** An action whose value is made once from the command's arguments and drawn each time. */
    abstract class CreateExtraAction<T> : OnDrawAction {
        /**
         * Null until onCreate and again after onRecycle.
         */
        private var extra: T? = null

        abstract fun onCreateExtra(): T

        open fun onPrepare(paint: MyPaint, extraData: T) {
        }

        abstract fun onDraw(canvas: Canvas, paint: MyPaint, extraData: T)

        open fun onRecycle(extraData: T) {
        }

        /**
         * The value is made once per step; the paint is not used.
         */
        final override fun onCreate(paint: MyPaint) {
            extra = onCreateExtra()
        }

        @Suppress("UNCHECKED_CAST")
        final override fun onPrepare(paint: MyPaint) {
            onPrepare(paint, extra as T)
        }

        @Suppress("UNCHECKED_CAST")
        final override fun onDraw(canvas: Canvas, paint: MyPaint) {
            onDraw(canvas, paint, extra as T)
        }

        /**
         * The callback runs only when a value exists, so a second recycle does not call it again.
         */
        final override fun onRecycle() {
            extra?.let { onRecycle(it) }
            extra = null
        }

        class Builder<T>(private val supplier: () -> T) {
            /**
             * By default a step built here draws nothing and recycles nothing.
             */
            private var draw: (Canvas, MyPaint, T) -> Unit = { _, _, _ -> }
            private var recycle: (T) -> Unit = {}

            fun onDraw(block: (Canvas, MyPaint, T) -> Unit): Builder<T> = apply { draw = block }

            fun onRecycle(block: (T) -> Unit): Builder<T> = apply { recycle = block }

            fun createStep(context: Canvas2DContext): DrawStep {
                // The lambdas are copied into locals, so later Builder calls do not change a step
                // that was already created.
                val draw = draw
                val recycle = recycle
                return context.newStep(object : CreateExtraAction<T>() {
                    override fun onCreateExtra(): T = supplier()

                    override fun onDraw(canvas: Canvas, paint: MyPaint, extraData: T) =
                        draw(canvas, paint, extraData)

                    override fun onRecycle(extraData: T) = recycle(extraData)
                })
            }
        }

        companion object {
            fun <T> builder(supplier: () -> T): Builder<T> = Builder(supplier)
        }
    }

    /** setSize: the logical size, set on each redraw. */
    abstract class SizeChangeAction : CreateExtraAction<SizeF>() {
        /**
         * A fresh zero size for each step.
         */
        override fun onCreateExtra(): SizeF = SizeF()
    }

    class SizeF {
        var width = 0f
        var height = 0f

        fun setSize(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    class OnDrawStates {
        /**
         * Both members are cleared at the start of each onDraw.
         */
        val saveCountStack = Stack<Int>()
        var lastState: State? = null
    }

    class Transform(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float,
        val matrix: Matrix
    )

    /** A path group's transform (a..f given as a, d, c, b, e, f). */
    class State(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float
    ) {
        /**
         * Matrix() starts as the identity.
         */
        val matrix = Matrix()
    }

    class Arc(val x: Float, val y: Float, val r: Float, val startDegrees: Float, val sweepDegrees: Float) {
        /**
         * The square that bounds the circle; x=10, y=10, r=5 gives (5, 5, 15, 15).
         */
        val rect = RectF(x - r, y - r, x + r, y + r)
    }

    class ArcTo(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val radius: Float)

    class BezierCurveTo(
        val cp1x: Float,
        val cp1y: Float,
        val cp2x: Float,
        val cp2y: Float,
        val x: Float,
        val y: Float
    )

    class QuadraticCurveTo(val cpx: Float, val cpy: Float, val x: Float, val y: Float)

    class To(val x: Float, val y: Float)

    class Rect(val x: Float, val y: Float, val w: Float, val h: Float) {
        /**
         * Turns x, y, w, h into left, top, right, bottom; (1, 2, 3, 4) gives (1, 2, 4, 6).
         */
        val rect = RectF(x, y, x + w, y + h)
    }

    class Text(val text: String, val x: Float, val y: Float, val maxWidth: Float)

    class ShadowLayer(val radius: Float, val dx: Float, val dy: Float, val shadowColor: Int)

    class ImageData(val bytes: ByteArray, val width: Int, val height: Int)

    /** A command this canvas does not draw: logged once, drawn as nothing. */
    class UnsupportedAction(private val name: String, private val args: JSONArray) : OnDrawActionAdapter() {
        /**
         * Logs at step creation, so the warning appears once per command, not on every redraw.
         */
        override fun onCreate(paint: MyPaint) {
            FLog.w(TAG, "unsupported canvas command $name($args)")
        }
    }
}
