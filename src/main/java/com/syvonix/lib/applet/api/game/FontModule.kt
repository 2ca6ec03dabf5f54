/*
 * Exposes two synchronous game APIs to the JS side, keyed by event name in the map that
 * getHandlers returns. loadFontSync turns a path from the request into a File and returns what
 * gameManager.readFile gives for it. When FtpkgFileManager is enabled for the app, a different
 * lookup finds the file. getTextLineHeight sets up one reused Paint from the request's font fields
 * and returns the pixel span between the font's top and bottom metrics, as a string.
 */
package com.syvonix.lib.applet.api.game

import android.graphics.Paint
import android.graphics.Typeface
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.api.JsApi
import com.syvonix.lib.applet.interfaces.api.JsonJsApi
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.utils.FileUtils
import org.json.JSONObject
import java.io.File

/**
 * The cast throws at construction if host.activity is not a FinAppHomeActivity.
 */
internal class FontModule(private val host: Host) : GameModuleBase(host.activity as FinAppHomeActivity) {
    companion object {
        private const val API_LOAD_FONT_SYNC = "loadFontSync"
        private const val API_GET_TEXT_LINE_HEIGHT = "getTextLineHeight"
    }

    private val supportedApis: Map<String, JsApi> = mapOf(
        API_LOAD_FONT_SYNC to createLoadFontHandler(),
        API_GET_TEXT_LINE_HEIGHT to createTextLineHeightHandler(),
    )

    override fun getHandlers(): Map<String, JsApi> {
        return supportedApis
    }

    private fun createTextLineHeightHandler() = object : JsonJsApi() {

        // Kept by the handler across calls and reset on each call, so no earlier typeface or size
        // carries over.
        private val textPaint = Paint()

        override fun invokeSync(event: String, param: JSONObject): String {
            val fontStyle = param.optString("fontStyle", "normal")
            val fontWeight = param.optString("fontWeight", "normal")
            val fontSize = param.optDouble("fontSize", 16.0)
            val fontFamily = param.optString("fontFamily")
            val text = param.optString("text")

            textPaint.reset()
            // Only the exact strings "bold" and "italic" pick a style, so values such as "700" or
            // "oblique" give NORMAL.
            val bold = fontWeight == "bold"
            val italic = fontStyle == "italic"
            val style = when {
                bold && italic -> Typeface.BOLD_ITALIC
                bold -> Typeface.BOLD
                italic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            textPaint.typeface = Typeface.create(fontFamily, style)
            // 测量结果未使用，在设置字号之前调用
            textPaint.measureText(text)
            textPaint.textSize = fontSize.toFloat()
            // The height is bottom minus top of the integer metrics, the full glyph extent: top
            // -20 and bottom 5 give "25", sent as a string rather than a number.
            return apiOk(event).put("data", (textPaint.fontMetricsInt.bottom - textPaint.fontMetricsInt.top).toString()).toString()
        }
    }

    private fun createLoadFontHandler() = object : JsonJsApi() {
        override fun invokeSync(event: String, param: JSONObject): String {
            val path = param.optString("path")
            // An absent or empty path goes straight to the "path not found" failure.
            if (!path.isNullOrEmpty()) {
                var file: File = host.appConfig.getMiniAppSourcePendingFile(activity, path)
                // When Ftpkg is enabled for this app id, its lookup fully replaces the
                // pending-file result.
                if (FtpkgFileManager.isEnabled(host.appId)) {
                    file = FileUtils.getFile(this@FontModule.host, path)
                }
                return if (file.exists()) {
                    apiOk(event).put("data", gameManager.readFile(file)).toString()
                } else {
                    apiFailString(event, "Font file not exists")
                }
            }
            return apiFailString(event, "path not found")
        }
    }
}
