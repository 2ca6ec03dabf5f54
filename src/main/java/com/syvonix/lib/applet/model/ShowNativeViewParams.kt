package com.syvonix.lib.applet.model

/**
 * showNativeView/updateNativeView: the view's id and type, where it goes (dp) and the parameters
 * its native view reads.
 */
class ShowNativeViewParams(
    val nativeViewId: String = "",
    val type: String? = null,
    val style: Style? = null,
    val params: Map<String, Any>? = null,
    /** The view is drawn in the page's own layer, so its native copy stays hidden. */
    var isSameLayer: Boolean = false,
    /** The view is the floating (picture-in-picture) copy. */
    var pipMode: Boolean = false
) {
    class Style(val width: Float? = null, val height: Float? = null, val top: Float? = null, val left: Float? = null)
}
