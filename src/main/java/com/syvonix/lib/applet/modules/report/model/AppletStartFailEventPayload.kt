package com.syvonix.lib.applet.modules.report.model

/**
 * Why the launch failed.
 */
data class AppletStartFailEventPayload(
    val event_desc: String
) : EventPayload()
