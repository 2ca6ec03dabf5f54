package com.syvonix.lib.applet.modules.report.model

/**
 * The request that failed and its error.
 */
data class AccessExceptionEventPayload(
    val url: String,
    val event_desc: String
) : EventPayload()
