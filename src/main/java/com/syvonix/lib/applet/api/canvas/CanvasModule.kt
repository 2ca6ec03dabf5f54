/*
 * Serves canvas requests from applet script for two kinds of canvas: off-screen canvases kept by
 * FinCanvasManager as CanvasHost objects, and on-page Canvas2DView views found in the current page
 * by a tag equal to the canvas id. Each handler first asks withCanvasOrElse for an off-screen
 * canvas and only falls back to the page view when none is registered under that id. Page views
 * are touched on the main thread, either by posting work to MainThreadHandler or inside the view
 * lookup helpers. A synchronous drawCanvas call never returns its outcome directly; it queues a
 * DrawResult that the next asynchronous drawCanvas call takes and reports, so the two calls must
 * come in pairs and in that order.
 */
package com.syvonix.lib.applet.api.canvas

import android.graphics.Bitmap
import android.graphics.Paint
import android.text.TextUtils
import android.util.Base64
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.canvas.font.FontDelegate
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.contains
import com.syvonix.lib.applet.modules.ext.hasKeys
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orElseGet
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Runs as a SyncApi bound to the host activity, so it answers both the synchronous invoke that
 * returns a JSON string and the callback-based invoke.
 */
class CanvasModule(host: Host) : SyncApi(host.activity) {

    private val host: Host = host

    /**
     * Resolved on first use, so the manager lookup for this activity happens only when a canvas
     * request arrives.
     */
    private val finCanvasManager by lazy {
        FinCanvasManager.get(host.activity)
    }

    /**
     * Built from the applet's config on first use and only needed when writing temp image files in
     * canvasToTempFilePath.
     */
    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, host.appConfig)
    }

    /**
     * Only these event names are dispatched to this module; each of the two invoke overloads
     * handles a subset and ignores the others.
     */
    override fun apis(): Array<String> {
        return arrayOf("drawCanvas", "drawCanvasSync", "invokeCanvasApi", "canvasMethod")
    }

    /**
     * Synchronous entry point: returns a JSON result string for drawCanvasSync and canvasMethod,
     * and null for drawCanvas and for any unmatched event or method.
     */
    override fun invoke(event: String?, param: JSONObject?): String? {
        FLog.d(TAG, "invoke event=$event param=$param")
        if (event == null) return null
        when (event) {
            "drawCanvasSync" -> {
                if (param == null) return null
                val canvasId = param.optString("canvasId") ?: return null
                // An absent method becomes an empty string, which matches no branch below, so the
                // call ends in the final return null.
                val method: String = param.optString("method").nullToEmpty()
                when (method) {
                    "getImageData" -> {
                        FLog.d(TAG, "getImageData param=$param data=${param.opt("data")}")
                        // Without a data object there is no region to read, so the call fails
                        // before any canvas is looked up.
                        val data = param.optJSONObject("data") ?: return apiFail(event).toString()
                        return withCanvasOrElse(canvasId, {
                            try {
                                val x = data.optInt("x", 0)
                                val y = data.optInt("y", 0)
                                val width = data.optInt("width", 0)
                                val height = data.optInt("height", 0)
                                // Off-screen path: the region comes back as a buffer plus the
                                // bitmap it was read from, and the reported width and height are
                                // taken from that bitmap rather than from the request.
                                val imageBuffer = it.canvasContext.getImageBuffer(x, y, width, height)
                                val buffer = imageBuffer.data
                                // The buffer may have been left positioned at its end by earlier
                                // writes, so it is rewound to copy every byte from index zero up
                                // to its limit.
                                buffer.rewind()
                                val array = ByteArray(buffer.limit())
                                buffer.get(array)
                                val base64 = Base64.encodeToString(array, Base64.NO_WRAP)
                                apiOk(event).apply {
                                    put("data", JSONObject().apply {
                                        put("data", base64)
                                        put("width", imageBuffer.bitmap.width)
                                        put("height", imageBuffer.bitmap.height)
                                    })
                                }.toString()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                apiFailString(event, "$method - ${e.message}")
                            }
                        }) {
                            // Page-view path: x and y default to 0, but width and height have no
                            // default and their absence fails the call.
                            val x = data.optInt("x", 0)
                            val y = data.optInt("y", 0)
                            if (data.hasKeys("width", "height")) {
                                val width = data.optInt("width")
                                val height = data.optInt("height")
                                // The view's context must be read on the main thread, so the read
                                // is wrapped in a FutureTask, posted there, and the calling thread
                                // blocks on get until it has run.
                                val future = FutureTask(Callable {
                                    withCanvasContext<Canvas2DContext, Canvas2DContext.ImageData>(canvasId) {
                                        it.getImageData(x, y, width, height)
                                    }
                                })
                                MainThreadHandler.getHandler().post(future)
                                // A null result means no Canvas2DView with this tag exists in the
                                // current page.
                                val imageData: Canvas2DContext.ImageData = future.get()
                                    ?: return@withCanvasOrElse apiFailString(event, "$method - No canvas")
                                val base64 = Base64.encodeToString(imageData.bytes, Base64.NO_WRAP)
                                apiOk(event).apply {
                                    put("data", JSONObject().apply {
                                        put("data", base64)
                                        put("width", imageData.width)
                                        put("height", imageData.height)
                                    })
                                }.toString()
                            } else {
                                apiFailString(event, "$method - No width or height")
                            }
                        }
                    }
                    "putImageData" -> {
                        val dataObj = param.optJSONObject("data") ?: return apiFail(event).toString()
                        val imgData = dataObj.optJSONObject("imgData") ?: return apiFail(event).toString()

                        val pWidth = imgData.optInt("width")
                        val pHeight = imgData.optInt("height")
                        // The pixels are decoded up front for the page-view path; the off-screen
                        // path ignores them and passes the original data object on instead.
                        val pData = Base64.decode(imgData.optString("data"), Base64.NO_WRAP)

                        return withCanvasOrElse(
                            canvasId,
                            {
                                // Off-screen path: the request is rewrapped as a one-action draw
                                // batch containing a single putImageData action, with reserve set
                                // to true, and handed to the same action runner that drawCanvas
                                // uses.
                                it.canvasContext.runActions(
                                    JSONObject()
                                        .put(
                                            "actions",
                                            JSONArray()
                                                .put(
                                                    JSONObject()
                                                        .put("method", "putImageData")
                                                        .put("data", JSONArray().put(dataObj))
                                                )
                                        )
                                        .put("reserve", true)
                                )
                                apiOk(event).toString()
                            }
                        ) {
                            val x = dataObj.optDouble("x").orDefault(0.0).toFloat()
                            val y = dataObj.optDouble("y").orDefault(0.0).toFloat()
                            val dirtyX = dataObj.optInt("dirtyX", 0)
                            val dirtyY = dataObj.optInt("dirtyY", 0)
                            // The dirty rectangle defaults to the rest of the image from the dirty
                            // origin, e.g. an image 100 wide with dirtyX 10 gives a dirtyWidth of
                            // 90.
                            val dirtyWidth = dataObj.optInt("dirtyWidth", pWidth - dirtyX)
                            val dirtyHeight = dataObj.optInt("dirtyHeight", pHeight - dirtyY)
                            // The draw is posted and not awaited, so success is returned before
                            // the pixels land and even when no matching view exists.
                            MainThreadHandler.getHandler().post {
                                withCanvasContext<Canvas2DContext, Unit>(canvasId) {
                                    it.putImageData(pData, pWidth, pHeight, x, y, dirtyX, dirtyY, dirtyWidth, dirtyHeight)
                                }
                            }
                            apiOk(event).toString()
                        }
                    }
                    "measureText" -> {
                        val dataObj = param.optJSONObject("data") ?: return apiFail(event).toString()
                        val font = dataObj.optString("font")
                        val text = dataObj.optString("text")
                        // When a font string is given, the text is measured with a standalone
                        // Paint built from the parsed font, so no canvas is needed; otherwise the
                        // canvas's own current font is used.
                        val width = if (font.hasText()) {
                            val paint = Paint()
                            val parse = FontDelegate.parse(font)
                            val parsedFont = parse.toFont(context)
                            paint.typeface = parsedFont.typeface
                            paint.textSize = parsedFont.textSize
                            paint.measureText(text)
                        } else {
                            withCanvasOrElse(canvasId, {
                                val textMeasure = it.canvasContext.getTextMeasure(text)
                                textMeasure.width
                            }) {
                                // If neither an off-screen canvas nor a page view is found this
                                // yields null, and putting a null value into a JSONObject leaves
                                // the width key out of the result.
                                withCanvasContext<Canvas2DContext, Float>(canvasId) { it.measureText(text) }
                            }
                        }
                        return apiOk(event)
                            .put(
                                "data", JSONObject().apply {
                                    put("method", method)
                                    put("width", width)
                                }
                            ).toString()
                    }
                    "toDataURL" -> {
                        // The data array holds the MIME type at index 0 and an optional quality at
                        // index 1.
                        val data = param.optJSONArray("data") ?: return apiFail(event).put("method", method).toString()
                        var type = data.optString(0, "image/png")
                        val format = if (type.contains("image/jpg", "image/jpeg", "image/webp")) {
                            // Quality is accepted only within 0..1 and then scaled to 0..100, e.g.
                            // 0.8 gives 80, while 1.5 or a negative value falls back to 0.92 and
                            // gives 92.
                            var quality = data.optDouble(1, 0.92).toFloat()
                            if (quality < 0 || quality > 1) {
                                quality = 0.92F
                            }
                            quality *= 100
                            // Within the lossy branch, jpg and jpeg select JPEG and every other
                            // type selects WEBP, keeping the requested type string for the data
                            // URL prefix.
                            when (type) {
                                "image/jpg", "image/jpeg" -> {
                                    Triple(quality.toInt(), Bitmap.CompressFormat.JPEG, type)
                                }
                                else -> {
                                    Triple(quality.toInt(), Bitmap.CompressFormat.WEBP, type)
                                }
                            }
                        } else {
                            // Any type outside the lossy branch is reported and encoded as PNG at
                            // full quality.
                            type = "image/png"
                            Triple(100, Bitmap.CompressFormat.PNG, type)
                        }
                        val maxQuality = format.first
                        val compressFormat = format.second
                        type = format.third
                        // Only off-screen canvases are supported here; a page-view canvas id gets
                        // a failure result. The whole logical area is compressed into a temp file,
                        // read back, Base64-encoded and the file deleted before the data URL is
                        // returned.
                        return withCanvasOrElse(canvasId, {
                            val imageBuffer = it.canvasContext.getImageBuffer(
                                0, 0, it.logicSize.width.toInt(), it.logicSize.height.toInt()
                            )
                            val file = File.createTempFile("temp", "")
                            imageBuffer.bitmap.compress(compressFormat, maxQuality, FileOutputStream(file))
                            val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                            file.delete()
                            apiOk(event).put("method", method).put("data", "data:$type;base64,$base64").toString()
                        }) {
                            apiFail(event).put("method", method).toString()
                        }
                    }
                }
            }
            "canvasMethod" -> {
                // Delegated to the page's script, and the caller's thread waits for the reply.
                return notifyPageCanvasMethod(param)
            }
            "drawCanvas" -> {
                // Every path through this branch queues exactly one DrawResult, which the
                // asynchronous drawCanvas call later polls to report the outcome.
                if (param == null) {
                    drawResults.offer(DrawResult.failure("param is null"))
                    return null
                }
                val canvasId = param.optString("canvasId")
                if (param.isNullOrEmpty()) {
                    drawResults.offer(DrawResult.failure("canvasId is null"))
                    return null
                }
                // An off-screen canvas runs the whole request itself and returns an error message,
                // where an empty message means success.
                val canvas = finCanvasManager.getCanvas(canvasId)
                if (canvas != null) {
                    val errMsg = canvas.canvasContext.runActions(param)
                    if (!errMsg.isNullOrEmpty()) {
                        drawResults.offer(DrawResult.failure(errMsg))
                    } else {
                        drawResults.offer(DrawResult.success())
                    }
                    return null
                }

                // Page-view path: only the actions array and the reserve flag are used, and
                // success is queued without checking that a matching view exists.
                val actionsJson = param.optJSONArray("actions")
                if (actionsJson == null) {
                    drawResults.offer(DrawResult.failure("actions is null"))
                    return null
                }
                drawActions(canvasId, actionsJson, param.optBoolean("reserve", false))
                drawResults.offer(DrawResult.success())
            }
        }
        return null
    }

    /**
     * Callback-based entry point; requests with a null event or param are dropped without calling
     * back.
     */
    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        FLog.d(TAG, "invoke(async) event=$event params=$param")
        if (event == null || param == null) return
        when (event) {
            "drawCanvas" -> {
                // Takes the oldest queued result; an empty queue gives null, which is reported as
                // a failure with no message.
                val result: DrawResult? = drawResults.poll()
                if (result?.success == true) {
                    callback?.let {
                        it.onSuccess(apiOk(event))
                    }
                } else {
                    callback?.let {
                        it.onFail(if (result != null) apiFail(event, result.errMsg) else apiFail(event))
                    }

                }
            }
            "invokeCanvasApi" -> {
                val method = param.optString("method")
                when (method) {
                    "createOffscreenCanvas" -> {
                        var width = param.optInt("width")
                        var height = param.optInt("height")
                        val canvasId = param.optString("canvasId")
                        // A zero or negative size is raised to 1 so the off-screen canvas always
                        // has at least one pixel in each direction.
                        if (width <= 0) width = 1
                        if (height <= 0) height = 1
                        if (TextUtils.isEmpty(canvasId)) {
                            callback?.onFail(apiFail(event, "canvasId is null or empty"))
                            return
                        }
                        finCanvasManager.createCanvas(canvasId, width, height)
                        callback?.onSuccess(apiOk(event))
                    }
                    "canvasToTempFilePath" -> {
                        // With no off-screen canvas of this id the page view is used, where
                        // missing width and height default to the space left after x and y in dp,
                        // and missing dest sizes default to -1.
                        val canvasId = param.optString("canvasId")
                        val canvas = finCanvasManager.getCanvas(canvasId)
                        if (canvas == null) {
                            // The elvis branch fires only when no Canvas2DView is found, since a
                            // found view yields Unit rather than null.
                            withCanvasContext<Canvas2DContext, Unit>(canvasId) { ctx ->
                                val tempFileDir = tempDirProvider.dirForWrite

                                val x = param.optDouble("x").orDefault(0.0).toFloat()
                                val y = param.optDouble("y").orDefault(0.0).toFloat()
                                val width = param.optDouble("width").orDefault((ctx.iCanvas.getWidthDp() - x)).toFloat()
                                val height = param.optDouble("height").orDefault((ctx.iCanvas.getHeightDp() - y)).toFloat()
                                val destWidth = param.optDouble("destWidth").orDefault(-1).roundToInt()
                                val destHeight = param.optDouble("destHeight").orDefault(-1).roundToInt()
                                val fileType: String = param.optString("fileType", "png")
                                val quality: Float = param.optDouble("quality", 1.0).toFloat()
                                ctx.canvasToTempFilePath(
                                    tempFileDir,
                                    x,
                                    y,
                                    width,
                                    height,
                                    destWidth,
                                    destHeight,
                                    fileType,
                                    quality,
                                    successCallback = { file ->
                                        callback?.let {
                                            val result = apiOk(event)
                                            result.put("tempFilePath", "finfile://" + file.name)
                                            it.onSuccess(result)
                                        }
                                    },
                                    failCallback = { e ->
                                        callback?.let {
                                            val errMsg = e.message.orElseGet { "Unknown error(${e.javaClass.name})" }
                                            it.onFail(apiFail(event, errMsg))
                                        }
                                    })
                            } ?: callback?.onFail(apiFail(event, "canvas not found"))
                            return
                        }
                        // Off-screen path: width and height default to the logical size left after
                        // x and y, and an explicit 0 also means that default.
                        val x = param.optDouble("x", 0.0).orDefault(0.0).toFloat()
                        val y = param.optDouble("y", 0.0).orDefault(0.0).toFloat()
                        val oWidth = (canvas.logicSize.width - x).toDouble()
                        val oHeight = (canvas.logicSize.height - y).toDouble()
                        var width = param.optDouble("width", oWidth).orDefault(oWidth).toFloat()
                        var height = param.optDouble("height", oHeight).orDefault(oHeight).toFloat()
                        if (width == 0F) width = oWidth.toFloat()
                        if (height == 0F) height = oHeight.toFloat()
                        // Destination size is in device pixels, e.g. a width of 100 with densityX
                        // 2.0 gives a destWidth of 200; a requested 0 again means this default.
                        val dWidth = (width * canvas.densityX).toDouble()
                        val dHeight = (height * canvas.densityY).toDouble()
                        var destWidth = param.optDouble("destWidth", dWidth).orDefault(dWidth).roundToInt()
                        if (destWidth == 0) destWidth = dWidth.roundToInt()
                        var destHeight = param.optDouble("destHeight", dHeight).orDefault(dHeight).roundToInt()
                        if (destHeight == 0) destHeight = dHeight.roundToInt()
                        val fileType: String = param.optString("fileType", "png")
                        val quality: Float = param.optDouble("quality", 1.0).toFloat()

                        // The region is read in logical coordinates truncated to whole numbers
                        // before scaling.
                        var imageBuffer = canvas.canvasContext.getImageBuffer(x.toInt(), y.toInt(), width.toInt(), height.toInt())
                        val compressFormat: Bitmap.CompressFormat
                        val tempFile: File =
                            if (fileType == "jpg" || fileType == "jpeg") {
                                compressFormat = Bitmap.CompressFormat.JPEG
                                tempDirProvider.getFileCompat("tmp_${System.currentTimeMillis()}.jpg")
                            } else {
                                compressFormat = Bitmap.CompressFormat.PNG
                                tempDirProvider.getFileCompat("tmp_${System.currentTimeMillis()}.png")
                            }
                        // The read region is scaled with filtering to the destination size, then
                        // compressed with quality scaled to 0..100, e.g. 1.0 gives 100.
                        Bitmap.createScaledBitmap(imageBuffer.bitmap, destWidth, destHeight, true)
                            .compress(compressFormat, (quality * 100).toInt(), FileOutputStream(tempFile))
                        FLog.d(TAG, "canvasToTempFilePath tempFile=" + tempFile.absolutePath)
                        callback?.let {
                            val result = apiOk(event)
                            result.put("tempFilePath", "finfile://" + tempFile.name)
                            it.onSuccess(result)
                        }
                    }
                }

            }
        }

    }

    /**
     * Sends the request to the current page's script bridge and blocks the calling thread on a
     * latch until the reply arrives or three seconds pass; a missing page or a timeout both return
     * a failure result.
     */
    private fun notifyPageCanvasMethod(param: JSONObject?): String {
        val thread = Thread.currentThread()
        var result: String? = null
        FLog.d(TAG, "notifyPageCanvasMethod start-${thread.name}")
        val page = host.currentPage?.pageCore ?: return apiFail("canvasMethod").toString()
        val countDownLatch = CountDownLatch(1)
        page.pageWebView.sendToPageJSBridge("custom_event_canvasMethod", param.toString(), null, object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                FLog.d(TAG, "notifyPageCanvasMethod(${param?.optString("method")}) ValueCallback-${Thread.currentThread().name} value.size=${value?.length} value=$value")
                // A reply that parses as a JSON object is returned as an object; any other reply,
                // including null, is passed through as its raw value.
                val data: Any? =
                    try {
                        JSONObject(value.nullToEmpty())
                    } catch (e: Exception) {
                        FLog.d(TAG, "notifyPageCanvasMethod ValueCallback value is not json object. $e")
                        value
                    }
                result = apiOk("canvasMethod").put("data", data).toString()
                countDownLatch.countDown()
            }
        })
        // Wait up to 3 seconds for the page to answer
        countDownLatch.await(3000, TimeUnit.MILLISECONDS)
        FLog.d(TAG, "notifyPageCanvasMethod result: $result")
        return result ?: apiFail("canvasMethod").toString()
    }

    /**
     * Hands the actions to the page view's 2D context as a new draw event, and does nothing when
     * no view with that tag exists.
     */
    private fun drawActions(canvasId: String, actions: JSONArray, reserve: Boolean) {
        withCanvasContext<Canvas2DContext, Unit>(canvasId) { ctx ->
            ctx.newDrawEvent(actions, reserve)
        }
    }

    /**
     * Looks up the Canvas2DView tagged with the canvas id in the current page and runs the block
     * on it, returning null when there is no page, page core or matching view.
     */
    private fun <T> withCanvasView(canvasId: String, runnable: (ICanvas) -> T): T? {
        val pageView = host.currentPage
        return pageView?.pageCore?.findViewWithTag<Canvas2DView>(canvasId)?.run {
            runnable(this)
        }
    }

    /**
     * The cast is unchecked, so the caller's chosen context type must match the view's actual
     * context or the block fails when it uses it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <C : ICanvasContext, T> withCanvasContext(canvasId: String, runnable: (C) -> T): T? {
        return withCanvasView(canvasId) {
            runnable(it.canvasContext as C)
        }
    }

    /**
     * Off-screen canvases registered in the manager take priority; orElse runs only when the id is
     * not registered there.
     */
    private fun <T> withCanvasOrElse(canvasId: String, runnable: (CanvasHost) -> T, orElse: () -> T): T {
        val canvas = finCanvasManager.getCanvas(canvasId)
        return if (canvas != null) runnable(canvas) else orElse()
    }

    // Results of synchronous drawCanvas calls, consumed by the asynchronous drawCanvas call
    private val drawResults: Queue<DrawResult> by lazy { LinkedList<DrawResult>() }

    /**
     * Outcome of one synchronous drawCanvas call, with an empty message on success.
     */
    data class DrawResult(val success: Boolean, val errMsg: String = "") {

        companion object {

            fun success(): DrawResult {
                return DrawResult(true)
            }

            fun failure(errMsg: String): DrawResult {
                return DrawResult(false, errMsg)
            }

        }

    }

    /**
     * Tag used for every log line written by this module.
     */
    companion object {
        private const val TAG = "CanvasModule"
    }
}
