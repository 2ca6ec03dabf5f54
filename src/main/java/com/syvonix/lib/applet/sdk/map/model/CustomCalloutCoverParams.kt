package com.syvonix.lib.applet.sdk.map.model

import com.google.gson.JsonObject

/**
 * A custom callout the page draws as cover views, for the marker [markerId]: its [covers], parents
 * first, each as the page inserts a cover (the call's name, insertTextView, insertImageView or
 * insertScrollView, and its cover params).
 */
data class CustomCalloutCoverParams(val markerId: Long? = null, val covers: List<Cover>? = null) {
    data class Cover(val event: String? = null, val params: JsonObject? = null)
}
