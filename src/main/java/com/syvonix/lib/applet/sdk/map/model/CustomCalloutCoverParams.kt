package com.syvonix.lib.applet.sdk.map.model

/** A custom callout the page draws as a cover view, for the marker [markerId]. */
data class CustomCalloutCoverParams(val markerId: Long? = null)
