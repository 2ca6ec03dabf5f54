/*
 * Query parameters for fetching bound applets, defaulting to LISTED status, page 1 and 20 items
 * per page.
 */
package com.syvonix.lib.applet.sdk.model

data class FetchBindAppletRequest(
        var apiServer: String,
        var appClass: String,
        val appStatus: AppletStatus = AppletStatus.LISTED,
        var containForbidden: Boolean = false,
        val pageNo: Int = 1,
        val pageSize: Int = 20
)
