package com.syvonix.lib.applet.model

/** A live pusher's parameters as its page gives them; the host app's pusher reads them. */
class LivePusherParams(val url: String? = null, val autopush: Boolean? = null, val hide: Boolean? = null, val isPopMode: Boolean? = null, val isPushMode: Boolean? = null)
