package com.syvonix.lib.applet.modules.report.model

/**
 * Reported as "page_show" when a page comes to the front.
 */
data class PageShowEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override var applet_ver: String?,
    override var applet_sequence: Int?,
    override var is_gray: Boolean?,
    override var basic_pack_version: String?,
    override var organ_id: String?,
    override val api_url: String,
    override val payload: PageShowEventPayload,
    override val from: Int
) : Event<EventPayload>(
    "page_show", "页面显示",
    timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, from
)
