/*
 * Holds a canvas's width and height as strings, both empty at first and marked for V8 binding. It
 * turns them into pixel sizes by passing itself and the parent's real size to SizeProvider's
 * default conversion.
 */
package com.syvonix.lib.applet.canvas.v8

import android.content.Context
import com.syvonix.lib.applet.canvas.size.SizeProvider
import com.syvonix.lib.applet.canvas.v8.binding.V8Bindable
import com.syvonix.lib.applet.canvas.v8.binding.annotation.Binding

class CanvasStyle(onChange: (CanvasStyle, String) -> Unit) : V8Bindable, SizeProvider {

    companion object

    @Binding(binding = true)
    private var width: String = ""
    override fun getWidth() = width

    @Binding(binding = true)
    private var height: String = ""
    override fun getHeight() = height

    override fun getRealWidthInPx(context: Context, parentRealWidth: Int) = SizeProvider.SizeProviderDefaults.getRealWidthInPx(this, context, parentRealWidth)

    override fun getRealHeightInPx(context: Context, parentRealHeight: Int) = SizeProvider.SizeProviderDefaults.getRealHeightInPx(this, context, parentRealHeight)
}
