/*
 * Provides a canvas view exposed to a V8 runtime as the global canvas object, with a ConsoleLogger
 * bound as console. Its binding reports the size in dp, taken from the view's pixel size the first
 * time viewport is read. Attaching registers the view with the activity's V8CanvasManager and
 * tells lifecycle listeners that the thread and surface exist. Detaching tells them in reverse
 * order and unregisters. Setting canvasId once moves the view to the manager's named table, and
 * style width or height changes resize its layout params on the UI thread.
 */
package com.syvonix.lib.applet.canvas.v8

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.CanvasView
import com.syvonix.lib.applet.canvas.base.CanvasTarget as WebCanvasContext
import com.syvonix.lib.applet.canvas.lifecycle.CanvasLifecycle
import com.syvonix.lib.applet.canvas.size.SizeProvider
import com.syvonix.lib.applet.canvas.v8.binding.V8Bindable
import com.syvonix.lib.applet.canvas.v8.binding.annotation.Binding
import com.syvonix.lib.applet.canvas.v8.util.V8ObjectUtils
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.utils.MutableSizeF

class WebCanvasView(context: Context) : CanvasView(context), V8Bindable, V8Canvas {

    companion object

    /**
     * Lazy, so it keeps the dp size from its first access; later layout changes don't update it,
     * and a read before layout captures the unlaid-out size.
     */
    private val viewport by lazy {
        MutableSizeF(context.pxToDp(width), context.pxToDp(height))
    }

    private lateinit var canvasContext: WebCanvasContext

    private lateinit var v8inner: V8

    private val listeners = ArrayList<CanvasLifecycle.Listener>()

    fun addListener(listener: CanvasLifecycle.Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: CanvasLifecycle.Listener) {
        listeners.remove(listener)
    }

    override fun getCareForFieldKeys(): Array<String> = arrayOf("width", "height")

    fun getMyBinding(): V8Object {
        return toV8Object(getV8())
    }

    override fun toV8Object(v8: V8): V8Object {
        val v8Canvas = super<V8Bindable>.toV8Object(v8)
        val widthDp = viewport.width.toDouble()
        val heightDp = viewport.height.toDouble()
        Log.d("V8WebCanvasView", "getMyBinding apply widthDp=$widthDp heightDp=$heightDp")
        // The id is added only while no type is present, and type defaults to canvas; the four
        // size fields always overwrite whatever the binding produced.
        if (!v8Canvas.contains("type") && canvasId.isNotEmpty()) {
            v8Canvas.add("id", canvasId)
        }
        if (!v8Canvas.contains("type")) {
            v8Canvas.add("type", "canvas")
        }
        v8Canvas.add("width", widthDp)
        v8Canvas.add("height", heightDp)
        v8Canvas.add("clientWidth", widthDp)
        v8Canvas.add("clientHeight", heightDp)
        return v8Canvas
    }

    /**
     * Must run before getV8 or getMyBinding, since v8inner is lateinit. The local handles are
     * closed after being added, and the globals stay reachable from the runtime.
     */
    fun initV8(v8: V8) {
        v8inner = v8
        val v8Canvas = V8Object(v8)
        V8ObjectUtils.bind(v8Canvas, this)
        v8.add("canvas", v8Canvas)
        v8Canvas.close()
        val consoleLogger = ConsoleLogger()
        val v8Console = V8Object(v8)
        V8ObjectUtils.bind(v8Console, consoleLogger)
        v8.add("console", v8Console)
        v8Console.close()
    }

    fun getV8(): V8 = v8inner

    override var canvasId: String = ""
        set(value) {
            // The id may be set only once: assigning again after it is non-empty throws
            // IllegalStateException through error. The context must be a FinAppHomeActivity for
            // the cast.
            if (field.isNotEmpty()) {
                error("Changing canvas id is not allowed")
                return
            }
            field = value
            V8CanvasManager.getInstance(context.cast<FinAppHomeActivity>()).promote(this)
        }

    @Suppress("unused")
    fun getPixelRatioX(): Float {
        // View pixels per viewport dp, for example 300 px over 100 dp gives 3.
        return width / viewport.width
    }

    @Suppress("unused")
    fun getPixelRatioY(): Float {
        return height / viewport.height
    }

    @Binding(binding = true)
    override val style = CanvasStyle(onChange = { style, key ->
        when (key) {
            "width" -> {
                // Only the changed dimension is re-resolved from the style; the other keeps the
                // view's current size.
                setSize(width = SizeProvider.SizeProviderDefaults.`getRealWidthInPx$default`(style, context, 0, 2, null), height = height)
            }
            "height" -> {
                setSize(height = SizeProvider.SizeProviderDefaults.`getRealHeightInPx$default`(style, context, 0, 2, null), width = width)
            }
        }
    })

    private fun setSize(width: Int, height: Int) {
        // Posting defers the change to the view's message queue, so it runs on the UI thread
        // whichever thread calls setSize.
        post {
            val params = layoutParams
            params.width = width
            params.height = height
            requestLayout()
        }
    }

    fun getBitmap(): Bitmap? {
        return canvasContext.bitmap
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        V8CanvasManager.getInstance(context.cast<FinAppHomeActivity>()).register(this)
        // A plain view draws in its window's surface, on the window's thread: both are its own from
        // attach to detach. A copy is told, so a listener may remove itself.
        listeners.toList().forEach { it.onThreadCreated(); it.onSurfaceCreated() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        listeners.toList().forEach { it.onSurfaceDestroyed(); it.onThreadDestroyed() }
        // Skipped once the activity reports destroyed, since the manager clears its tables itself
        // on destroy.
        if (!context.cast<FinAppHomeActivity>().isDestroyed) {
            V8CanvasManager.getInstance(context.cast<FinAppHomeActivity>()).unregister(this)
        }
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

}
