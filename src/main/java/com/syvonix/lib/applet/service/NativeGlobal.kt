/*
 * Exposes native helpers to WebView script through JavascriptInterface methods: a logging probe,
 * canvas lookup by id, and conversion of a numeric array into an NIO buffer chosen by a JavaScript
 * typed-array name. The constructor is private, and the companion holds a string-keyed map for
 * instances.
 */
package com.syvonix.lib.applet.service

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer

class NativeGlobal private constructor(
    private val activity: FinAppHomeActivity
) {

    @JavascriptInterface
    fun helloWorld() {
        FLog.d(TAG, "helloWorld")
    }

    @JavascriptInterface
    fun Canvas(canvasId: String): ICanvas {
        FLog.d(TAG, "Canvas create")
        // The cast throws if the canvas manager returns something that is not an ICanvas.
        return CanvasManager.obtain(activity).getCanvas(canvasId) as ICanvas
    }

    @JavascriptInterface
    fun createArrayBuffer(typeName: String, args: DoubleArray): Buffer? {
        return when (typeName) {
            "Int8Array", "Uint8Array", "Uint8ClampedArray" -> {
                args.run {
                    ByteArray(size) {
                        get(it).toInt().toByte()
                    }
                }.let {
                    ByteBuffer.wrap(it)
                }
            }
            "Int16Array", "Uint16Array" -> {
                args.run {
                    ShortArray(size) {
                        get(it).toInt().toShort()
                    }
                }.let {
                    ShortBuffer.wrap(it)
                }
            }
            "Int32Array", "Uint32Array" -> {
                args.run {
                    IntArray(size) {
                        get(it).toInt()
                    }
                }.let {
                    IntBuffer.wrap(it)
                }
            }
            "BigInt64Array", "BigUint64Array" -> {
                // Converted directly with toLong, so no 32-bit truncation happens first.
                args.run {
                    LongArray(size) {
                        get(it).toLong()
                    }
                }.let {
                    LongBuffer.wrap(it)
                }
            }
            "Float32Array" -> {
                args.run {
                    FloatArray(size) {
                        get(it).toFloat()
                    }
                }.let {
                    FloatBuffer.wrap(it)
                }
            }
            "Float64Array" -> {
                args.run {
                    // The incoming array is wrapped directly, with no element conversion.
                    DoubleBuffer.wrap(this)
                }
            }
            else -> {
                // Unknown type names are reported on standard output, not FLog, and yield null.
                println("Unsupported argument type($typeName)")
                null
            }
        }
    }

    companion object {
        private const val TAG = "NativeGlobal"
        /**
         * Nothing in this class adds entries, and the map has no synchronization of its own.
         */
        val nativeGlobalCache = HashMap<String, NativeGlobal>()
    }
}
