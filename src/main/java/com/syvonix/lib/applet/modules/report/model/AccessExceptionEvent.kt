package com.syvonix.lib.applet.modules.report.model

/**
 * Reported as "access_exception" when a store request fails.
 */
data class AccessExceptionEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override var applet_ver: String?,
    override var applet_sequence: Int?,
    override var is_gray: Boolean?,
    override var basic_pack_version: String?,
    override var organ_id: String?,
    override val api_url: String,
    override val payload: AccessExceptionEventPayload,
    override val from: Int
) : Event<EventPayload>(
    "access_exception", "访问异常",
    timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, from
)
