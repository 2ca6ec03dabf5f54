package com.syvonix.lib.applet.modules.report.model

/**
 * When the applet was opened and closed, and the page it was on.
 */
data class AppletCloseEventPayload(
    val close_time: Long,
    val open_time: Long,
    val path: String
) : EventPayload()
