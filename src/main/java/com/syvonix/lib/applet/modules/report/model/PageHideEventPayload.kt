package com.syvonix.lib.applet.modules.report.model

/**
 * The page hidden and how long it was shown.
 */
data class PageHideEventPayload(
    val page_id: String,
    val duration: Long,
    val path: String
) : EventPayload()
