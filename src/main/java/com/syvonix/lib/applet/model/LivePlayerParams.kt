package com.syvonix.lib.applet.model

/** A live player's parameters as its page gives them; the host app's player reads them. */
class LivePlayerParams(val src: String? = null, val autoplay: Boolean? = null)
