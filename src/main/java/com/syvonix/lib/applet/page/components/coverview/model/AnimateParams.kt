package com.syvonix.lib.applet.page.components.coverview.model

/** animateCoverView: the cover, how long (ms) and the style it ends in. */
class AnimateParams(
    val viewId: String? = null,
    val duration: Long = 0L,
    val finalStyle: FinalStyle? = null
)
