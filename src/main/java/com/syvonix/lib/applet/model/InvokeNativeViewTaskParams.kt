package com.syvonix.lib.applet.model

/** invokeNativeViewTask: the view, the task's name and its data. */
class InvokeNativeViewTaskParams(
    val nativeViewId: String = "",
    val eventName: String? = null,
    val data: Map<String, Any>? = null
)
