package com.syvonix.lib.applet.sdk.model

import ub.c_2

/**
 * Both fields are nullable, so callers must handle an absent apiName or url.
 */
data class FetchApi(
    @c_2("apiName")
    val apiName: String?,
    @c_2("url")
    val url: String?
)
