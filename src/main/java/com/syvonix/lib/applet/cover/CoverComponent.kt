package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * A native cover view laid over the page (text, image, scroll): its params, the frame its content
 * and child covers go into, the adapter that applies params to it; the system WebView passes
 * touches over one to it.
 */
interface CoverComponent<T : CoverAdapter> {
    /** The cover this one was inserted into (parentId), if any. */
    var parentCover: CoverComponent<out CoverAdapter>?

    var coverParams: CoverParams

    val contentView: FrameLayout

    val callback: CoverLayerCallback?

    val coverAdapter: T

    /** A cover inserted with this one as its parent. */
    fun addChildCover(child: CoverComponent<out CoverAdapter>)

    fun applyCoverParams(params: CoverParams)

    /** This cover became the parent of [cover]. */
    fun onParentCoverChanged(cover: CoverComponent<out CoverAdapter>) {}

    /** Told of taps on a cover. */
    interface CoverLayerCallback {
        fun onCoverViewTap(cover: CoverComponent<out CoverAdapter>, event: MotionEvent)
    }
}
