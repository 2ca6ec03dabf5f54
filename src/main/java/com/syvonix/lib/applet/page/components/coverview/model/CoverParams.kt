package com.syvonix.lib.applet.page.components.coverview.model

/**
 * A cover view's parameters, as the page's JS sends them (insert/update of image, text and scroll
 * covers); an update names only what changes.
 */
class CoverParams(
    var viewId: String? = null,
    var parentId: String? = null,
    /** Fixed covers stay over the page while it scrolls. */
    var fixed: Boolean? = null,
    var url: String? = null,
    var zIndex: Double? = null,
    var position: Position? = null,
    var style: Style? = null,
    var label: Label? = null,
    var inScrollCoverView: Boolean? = null,
    var inKeyboardAccessory: Boolean? = null
) {
    /** Takes what [other] gives (its non-null values). */
    fun update(other: CoverParams) {
        if (other === this) return
        other.viewId?.let { viewId = it }
        other.parentId?.let { parentId = it }
        other.fixed?.let { fixed = it }
        other.url?.let { url = it }
        other.zIndex?.let { zIndex = it }
        other.position?.let { position = it }
        other.style?.let { style = it }
        other.label?.let { label = it }
        other.inScrollCoverView?.let { inScrollCoverView = it }
        other.inKeyboardAccessory?.let { inKeyboardAccessory = it }
    }

    /** Size and place, in dp; offsetLeft/offsetTop, when given, move the cover instead of left/top. */
    class Position(
        val width: Double? = null,
        val height: Double? = null,
        val left: Double? = null,
        val top: Double? = null,
        val offsetLeft: Double? = null,
        val offsetTop: Double? = null
    )

    class Style(
        val bgColor: String? = null,
        val borderColor: String? = null,
        val borderWidth: Double? = null,
        val borderRadius: Double? = null,
        /** top, right, bottom, left, in dp. */
        val padding: List<Double>? = null,
        val scaleX: Float? = null,
        val scaleY: Float? = null,
        val rotate: Float? = null,
        val opacity: Float? = null
    )

    class Label(
        val content: String? = null,
        /** "nowrap" keeps the text on one line. */
        val whiteSpace: String? = null,
        /** "ellipsis" ends cut text with an ellipsis. */
        val lineBreak: String? = null,
        val fontSize: Double? = null,
        val letterSpacing: Double? = null,
        val textAlign: String? = null,
        val color: String? = null,
        val fontWeight: String? = null,
        val lineHeight: Double? = null
    )
}
