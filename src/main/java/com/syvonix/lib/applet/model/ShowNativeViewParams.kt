package com.syvonix.lib.applet.model

/**
 * showNativeView/updateNativeView: the view's id and type, where it goes (dp) and the parameters
 * its native view reads.
 */
class ShowNativeViewParams(
    val nativeViewId: String = "",
    val type: String? = null,
    val style: Style? = null,
    val params: Map<String, Any>? = null
) {
    class Style(val width: Float? = null, val height: Float? = null, val top: Float? = null, val left: Float? = null)
}
