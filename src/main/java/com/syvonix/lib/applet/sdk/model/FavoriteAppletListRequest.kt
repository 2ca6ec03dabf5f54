/*
 * Carries the server address and paging for a favorites query, defaulting to page 1 of 20.
 */
package com.syvonix.lib.applet.sdk.model

data class FavoriteAppletListRequest(
    var apiServer: String,
    val pageNo: Int = 1,
    val pageSize: Int = 20
)
