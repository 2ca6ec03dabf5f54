/*
 * Decodes an operation list and draws it on the host's canvas through a Painter2D, which also
 * serves as this object's CanvasContext. The codec table maps each method name to a supplier. For
 * every action, runActions makes a fresh codec, parses the action's data array into a ParseResult
 * and, only when the result is present, applies the value to the painter in list order. Drawing
 * state lives in the painter, and beforeResize wipes it. Reading pixels back goes through crop,
 * which only a subclass can provide.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.canvas.font.FontDelegate
import com.syvonix.lib.applet.canvas.font.PaintState
import com.syvonix.lib.applet.canvas.font.PaintStyle
import com.syvonix.lib.applet.canvas.font.TextMetrics
import com.syvonix.lib.applet.canvas.gradient.GradientStops
import com.syvonix.lib.applet.canvas.image.BitmapBuffer
import com.syvonix.lib.applet.canvas.image.BitmapSource
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.painter.Painter2D
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lets code in this package name ParseResult without qualifying it by the outer class.
 */
internal typealias ParseResult<T> = CanvasOperations.ParseResult<T>

/**
 * A host's canvas context: decodes an operation list (`{"actions": [{"method", "data": [...]}]}`)
 * with the codec of each method and applies it through a Painter2D on the host's canvas.
 */
open class CanvasOperations(
    private val host: CanvasHost,
    private val painter: Painter2D = Painter2D(host)
) : CanvasContext by painter {

    private var resizing = false

    /** The codec of each operation, by method name. */
    private val codecs: Map<String, CodecSupplier> = mapOf(
        "setGlobalAlpha" to CodecSupplierAdapter(AlphaCodecFactory),
        "setLineWidth" to codec(FloatParser::parseFloat, LineWidthApplier::apply),
        "setLineDash" to codec({ a ->
            val intervals = a.optJSONArray(0) ?: JSONArray()
            // Data is [intervals, offset]. A missing intervals array gives an empty dash and a
            // missing offset gives 0, so [[4, 2], 1] yields {4f, 2f} with phase 1f.
            ParseResult.of(PaintState.LineDash(FloatArray(intervals.length()) { intervals.optDouble(it).toFloat() }, a.optDouble(1, 0.0).toFloat()))
        }, LineDashApplier::apply),
        "setFillStyle" to codec(::color, GradientApplier::apply),
        "setStrokeStyle" to codec(::color) { c, v -> c.setStrokePaint(v) },
        "setShadow" to codec({ a ->
            ParseResult.of(ValueSet(rgba(a.getJSONArray(3)), a.optDouble(2).toFloat(), a.optDouble(0).toFloat(), a.optDouble(1).toFloat()))
        }, ValueSetApplier),
        "setFont" to CodecSupplierAdapter { FontCodec() },
        "setFontFamily" to codec(StringParser, FontApplier::apply),
        "setFontSize" to codec(FloatParser::parseFloat, FontSizeApplier::apply),
        "setTextAlign" to codec(StringParser, TextAlignApplier::apply),
        "setTextBaseline" to codec(StringParser, TextBaselineApplier::apply),
        "clearRect" to codec(RectFParser::parseRectF, ClearRectApplier::apply),
        "fillRect" to codec(RectFParser::parseRectF, FillRectApplier::apply),
        "strokeRect" to codec(RectFParser::parseRectF, StrokeRectApplier::apply),
        "rect" to codec(RectFParser::parseRectF, RectFApplier),
        "fillText" to codec(::textAt) { c, v -> if (v is TextPosition) FillColorApplier.apply(c, v) else FillTextApplier.apply(c, v as String) },
        "strokeText" to codec(::textAt) { c, v -> if (v is TextPosition) StrokeColorApplier.apply(c, v) else StrokeTextApplier.apply(c, v as String) },
        "beginPath" to action(ResetPathApplier::apply),
        "moveTo" to codec(PointParser::parsePoint, MoveToApplier),
        "lineTo" to codec(PointParser::parsePoint, LineToApplier),
        "arc" to codec(FlaggedStyleParser, FlaggedStyleApplier),
        "arcTo" to codec(QuintetParser, QuintetApplier),
        "bezierCurveTo" to codec(SextetParser, SextetApplier),
        "closePath" to action(CloseApplier),
        "fill" to action { c, _ -> c.fill() },
        "stroke" to action { c, _ -> c.stroke() },
        "setTransform" to codec(MatrixParser, MatrixApplier),
        "transform" to codec(RawMatrixParser, PostMatrixApplier),
        "scale" to codec(PointParser::parsePoint, ScalePointApplier),
        "rotate" to codec(FloatParser::parseFloat, ScalarApplier),
        "translate" to codec(PointParser::parsePoint, TranslateApplier),
        "save" to action(SaveApplier),
        "restore" to action(RestoreApplier),
        "putImageData" to CodecSupplierAdapter(ImageDataCodecFactory),
        "flush" to action(FlushApplier),
        "finish" to action(FinishApplier)
    )

    /**
     * Runs every action in order; an unknown method is skipped. Returns the error of the first
     * action that fails to decode, or null when all ran.
     */
    fun runActions(param: JSONObject): String? {
        // Without an actions array nothing runs and the caller gets this text back as the error.
        val actions = param.optJSONArray("actions") ?: return "actions is null"
        for (i in 0 until actions.length()) {
            // Entries that are not objects are skipped with no log and no error.
            val action = actions.optJSONObject(i) ?: continue
            val method = action.optString("method")
            val supplier = codecs[method]
            // An unknown method is logged and skipped, and the later actions still run.
            if (supplier == null) {
                FLog.w(TAG, "unsupported method $method")
                continue
            }
            // The map loses each codec's value type, so the codec is cast to Any? and the typed
            // wrappers from codec() cast the value back inside apply.
            try {
                @Suppress("UNCHECKED_CAST")
                val codec = supplier.createCodec() as OperationCodec<Any?>
                // Missing data becomes an empty array, so parsers read opt defaults rather than
                // failing on null.
                val result = codec.parse(action.optJSONArray("data") ?: JSONArray())
                // An empty result, such as a colour of an unknown kind, silently draws nothing for
                // this action.
                if (!result.isEmpty()) {
                    codec.apply(painter, result.value)
                }
            } catch (e: Exception) {
                FLog.w(TAG, "$method failed", e)
                return "$method: ${e.message}"
            }
        }
        return null
    }

    // Delegates to crop, so on the base class this throws UnsupportedOperationException.
    fun getImageBuffer(x: Int, y: Int, width: Int, height: Int): BitmapBuffer = crop(x, y, width, height)

    // The metrics come from the painter, which holds the current font.
    fun getTextMeasure(text: String): TextMetrics = painter.createPattern(text)

    /** A surface can't be read back; a bitmap target (SnapshotCanvas) crops its bitmap. */
    open fun crop(x: Int, y: Int, w: Int, h: Int): BitmapBuffer =
        throw UnsupportedOperationException("${host.canvasId} has no bitmap to read")

    fun setResizing(resizing: Boolean) {
        this.resizing = resizing
    }

    /** The paint state and transform do not survive a resize of the surface. */
    fun beforeResize() {
        // Clears the painter's paint state and transform before the surface changes size.
        painter.reset()
    }

    fun afterResize() {
        resizing = false
    }

    // Presence is kept apart from the value, so a decoded null still counts as present and only
    // empty() skips the apply.
    class ParseResult<T> private constructor(val value: T?, private val present: Boolean) {
        fun isEmpty() = !present

        companion object {
            fun <T> success(value: T): ParseResult<T> = ParseResult(value, true)
            /**
             * Same as success; both build a present result.
             */
            fun <T> of(value: T): ParseResult<T> = ParseResult(value, true)
            fun <T> empty(): ParseResult<T> = ParseResult(null, false)
        }
    }

    // parse only decodes, and apply is called only when parse returned a non-empty result.
    interface OperationCodec<T> {
        fun parse(array: JSONArray): ParseResult<T>
        fun apply(context: CanvasContext, value: T)
    }

    interface CodecSupplier {
        fun createCodec(): OperationCodec<*>
    }

    class TextPosition(val text: String, val x: Float, val y: Float)

    class PointArgs(var x: Float, var y: Float)

    class RectValues(val x: Float, val y: Float, val width: Float, val height: Float)

    class QuintetValues(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val radius: Float)

    class SextetValues(val cp1x: Float, val cp1y: Float, val cp2x: Float, val cp2y: Float, val x: Float, val y: Float)

    class FlaggedStyle(
        val x: Float, val y: Float, val radius: Float,
        val startAngle: Float, val endAngle: Float, val anticlockwise: Boolean
    )

    /** A shadow: its colour, blur and offsets. */
    class ValueSet(val color: Int, val blur: Float, val offsetX: Float, val offsetY: Float)

    class ImageDataArgs(
        val buffer: BitmapBuffer, val x: Float, val y: Float,
        val dirtyX: Int, val dirtyY: Int, val dirtyWidth: Int, val dirtyHeight: Int
    )

    class DrawImageArgs(
        val image: BitmapSource?, val sx: Int, val sy: Int, val sw: Int, val sh: Int,
        val dx: Int, val dy: Int, val dw: Int, val dh: Int
    )

    private companion object {
        private const val TAG = "CanvasOperations"

        /**
         * The unchecked cast means a value of the wrong type fails inside the applier as a
         * ClassCastException, which runActions catches and reports.
         */
        fun <T> codec(parser: (JSONArray) -> ParseResult<T>, applier: (CanvasContext, T) -> Unit): CodecSupplier {
            @Suppress("UNCHECKED_CAST")
            return LambdaCodecSupplier(parser) { c, v -> applier(c, v as T) }
        }

        /**
         * For methods that take no data; the consumer receives Unit and whatever array was sent is
         * not passed to it.
         */
        fun action(consumer: (CanvasContext, Unit) -> Unit): CodecSupplier =
            CodecSupplierAdapter(ConsumerCodecFactory(consumer))

        /** `[text, x, y]`, or the text alone (drawn at the origin). */
        fun textAt(array: JSONArray): ParseResult<Any?> = ParseResult.of(
            if (array.length() == 1) StringParser(array).value else TextPositionParser.parseTextPosition(array).value)

        /** `[r, g, b, a]`, each 0..255. */
        fun rgba(array: JSONArray): Int =
            Color.argb(array.optInt(3), array.optInt(0), array.optInt(1), array.optInt(2))

        /**
         * `["normal", [r, g, b, a]]`, `["linear", [x0, y0, x1, y1], stops]` or
         * `["radial", [x, y, r], stops]`, stops being `[[offset, [r, g, b, a]], ...]`; patterns are
         * not decoded.
         */
        fun color(array: JSONArray): ParseResult<PaintStyle> {
            val kind = array.optString(0)
            if (kind == "normal") {
                // rgba reorders [r, g, b, a] into Color.argb(a, r, g, b), so [255, 0, 0, 128]
                // gives half-transparent red.
                return ParseResult.of(PaintStyle.ColorPaintStyle(rgba(array.getJSONArray(1))))
            }
            // The geometry is read before the kind is checked, so index 1 must be an array for
            // every non-normal kind.
            val at = array.getJSONArray(1)
            val p = FloatArray(at.length()) { at.optDouble(it).toFloat() }
            // Linear takes p[0..3] as the start and end points, while radial takes p[0..2] as
            // centre and radius. Both clamp colours beyond their ends.
            val gradient = when (kind) {
                "linear" -> object : GradientStops() {
                    override fun createShader(): Shader =
                        LinearGradient(p[0], p[1], p[2], p[3], getColors(), getOffsets(), Shader.TileMode.CLAMP)
                }
                "radial" -> object : GradientStops() {
                    override fun createShader(): Shader =
                        RadialGradient(p[0], p[1], p[2], getColors(), getOffsets(), Shader.TileMode.CLAMP)
                }
                else -> return ParseResult.empty()
            }
            val stops = array.getJSONArray(2)
            // Stops are added in array order. For example, [[0, [255, 0, 0, 255]], [1, [0, 0, 255,
            // 255]]] fades red to blue.
            for (i in 0 until stops.length()) {
                val stop = stops.getJSONArray(i)
                gradient.addStop(stop.optDouble(0).toFloat(), rgba(stop.getJSONArray(1)))
            }
            return ParseResult.of(PaintStyle.ShaderPaintStyle(gradient))
        }

    }

    /** `font` takes a CSS font shorthand ("bold 12px sans-serif", or a family ending .ttf/.otf). */
    private inner class FontCodec : OperationCodec<PaintState.Font> {
        /**
         * This is an inner class so that parsing can resolve the font with the host's Android
         * context.
         */
        override fun parse(array: JSONArray): ParseResult<PaintState.Font> =
            ParseResult.of(FontDelegate.parse(array.optString(0)).toFont(host.androidContext))

        /**
         * The parsed font is applied through PatternApplier.
         */
        override fun apply(context: CanvasContext, value: PaintState.Font) = PatternApplier.apply(context, value)
    }
}
