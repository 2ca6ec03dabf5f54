package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.font.PaintState
import com.syvonix.lib.applet.canvas.font.PaintStyle
import com.syvonix.lib.applet.canvas.font.TextMetrics
import com.syvonix.lib.applet.canvas.image.BitmapBuffer
import com.syvonix.lib.applet.canvas.image.BitmapSource
import org.json.JSONObject

/**
 * The Canvas 2D context of the newer engine, as Painter2D carries it out over an android Canvas.
 */
interface CanvasContext {
    fun arc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, anticlockwise: Boolean)
    fun setTransform(horizontalScaling: Float, horizontalSkewing: Float, verticalSkewing: Float, verticalScaling: Float, horizontalMoving: Float, verticalMoving: Float)
    fun bezierCurveTo(cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float, x: Float, y: Float)
    fun createPattern(imageAsSource: String): TextMetrics
    fun fillRect(x: Float, y: Float, width: Float, height: Float)
    fun setLineCap(type: String)
    fun save()
    fun clip()
    fun reset()
    fun setShadowBlur(value: Float)
    fun setShadowColor(color: Int)
    fun setShadowOffsetX(value: Float)
    fun setShadowOffsetY(value: Float)
    fun setLineDashOffset(value: Float)
    fun stroke()
    fun beginPath()
    fun setFontWeight(value: String)
    fun setMiterLimit(value: Float)
    fun lineTo(x: Float, y: Float)
    fun clearRect(x: Float, y: Float, width: Float, height: Float)
    fun quadraticCurveTo(cpx: Float, cpy: Float, x: Float, y: Float)
    fun setLineJoin(type: String)
    fun fill()
    fun setLineWidth(value: Float)
    fun restore()
    fun translate(x: Float, y: Float)
    fun setGlobalAlpha(alpha: Float)
    fun setLetterSpacing(value: Float)
    fun setShadow(textShadow: PaintStyle)
    fun setDirection(value: String)
    fun serialize(json: JSONObject): String
    fun fillText(text: String, x: Float = 0f, y: Float = 0f)
    fun moveTo(x: Float, y: Float)
    fun addRect(x: Float, y: Float, width: Float, height: Float)
    fun setFont(font: PaintState.Font)
    fun setStrokePaint(color: PaintStyle)
    fun setFontFamily(value: String)
    fun strokeRect(x: Float, y: Float, width: Float, height: Float)
    fun strokeText(text: String, x: Float = 0f, y: Float = 0f)
    fun setTextAlign(align: Int)
    fun setTextAlign(align: String)
    fun setTextBaseline(baseline: String)
    val paint: PaintState.Font
    fun arcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float)
    fun closePath()
    fun setLineDash(lineDash: PaintState.LineDash)
    fun rotate(angle: Float)
    fun scale(scaleX: Float, scaleY: Float)
    fun transform(horizontalScaling: Float, horizontalSkewing: Float, verticalSkewing: Float, verticalScaling: Float, horizontalMoving: Float, verticalMoving: Float)
    fun drawImage(image: BitmapSource, sx: Int, sy: Int, sWidth: Int, sHeight: Int, dx: Int, dy: Int, dWidth: Int, dHeight: Int)
    fun createImageData(sw: Int, sh: Int, sx: Int, sy: Int): BitmapBuffer
    fun flush()
    fun setFillStyle(paintStyle: PaintStyle)
    fun putImageData(imageData: BitmapBuffer, x: Int, y: Int, dirtyX: Int, dirtyY: Int, dirtyWidth: Int, dirtyHeight: Int)
}
