package com.syvonix.lib.applet.modules.report.model

/**
 * The launch: how long it took, how it was opened and the start page.
 */
data class AppletStartEventPayload(
    val event_desc: String,
    val load_time: Long,
    val open_type: String,
    val path: String
) : EventPayload()
