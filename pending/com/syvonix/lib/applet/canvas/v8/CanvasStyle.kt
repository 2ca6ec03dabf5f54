package com.syvonix.lib.applet.canvas.v8

import com.syvonix.lib.applet.canvas.size.SizeProvider
import com.syvonix.lib.applet.canvas.v8.binding.V8Bindable
import com.syvonix.lib.applet.canvas.v8.binding.annotation.Binding

/**
 * Width and height stay as the raw strings set from script, empty until assigned.
 */
class CanvasStyle(onChange: (CanvasStyle, String) -> Unit) : V8Bindable, SizeProvider {

    companion object

    @Binding(binding = true)
    override var width: String = ""

    @Binding(binding = true)
    override var height: String = ""

}
