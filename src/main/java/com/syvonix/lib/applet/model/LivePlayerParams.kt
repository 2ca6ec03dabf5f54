package com.syvonix.lib.applet.model

/** A live player's parameters as its page gives them; the host app's player reads them. */
class LivePlayerParams(
    val src: String? = null,
    val autoplay: Boolean? = null,
    val autoPauseIfNavigate: Boolean? = null,
    val autoPauseIfOpenNative: Boolean? = null,
    val hide: Boolean? = null,
    /** The player floats (picture-in-picture) when its page is left back (pop) or covered (push). */
    val isPopMode: Boolean? = null,
    val isPushMode: Boolean? = null
)
