package com.syvonix.lib.applet.sdk.model

import ub.c_2

/**
 * All fields are nullable, so callers must handle any of them being absent.
 */
data class FetchMenuInfoItem(
        @c_2("id")
        val id: String?,
        @c_2("name")
        val name: String?,
        @c_2("image")
        val image: String?,
        @c_2("darkImage")
        val darkImage: String?,
        @c_2("isBuiltin")
        val isBuiltin: Boolean?
)
