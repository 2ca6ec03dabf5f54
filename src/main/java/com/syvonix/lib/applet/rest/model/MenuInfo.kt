package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.sdk.model.FetchMenuInfoItem

/**
 * The applet's more-menu entries as the store gives them (each with its light and dark image).
 */
data class MenuInfo(
    val list: List<FetchMenuInfoItem?>? = null
)
