package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of the applet's performance timeline, as the JS `performance` API reads it. Entries
 * whose id is "inner" are the SDK's own launch marks: kept, but not shown to the applet.
 */
data class Performance(
    var id: String? = null,
    @SerializedName("entryType")
    var type: String? = null,
    var name: String? = null,
    var startTime: Long? = null,
    var duration: Long? = null,
    var billingName: String? = null,
    var path: String? = null,
    var webviewId: Int? = null,
    var referrerPageId: Int? = null,
    var referrerPath: String? = null,
    var tag: String? = null,
    var lazyLoadTime: Long? = null,
    var packageName: String? = null,
    var packageSize: Long? = null,
    var rootPath: String? = null,
    var appOpenTime: Long? = null
) {
    val entryType: String?
        get() = type

    val isInnerEntry: Boolean
        get() = id == "inner"
}
