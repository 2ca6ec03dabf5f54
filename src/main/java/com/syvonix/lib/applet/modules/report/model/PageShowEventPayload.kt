package com.syvonix.lib.applet.modules.report.model

/**
 * The page shown.
 */
data class PageShowEventPayload(
    val page_id: String,
    val path: String
) : EventPayload()
