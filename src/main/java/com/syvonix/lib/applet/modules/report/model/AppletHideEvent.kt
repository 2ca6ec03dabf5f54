/*
 * Models the report event sent when an applet goes to the background, tagged with type key
 * "applet_hide" and a Chinese label.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * The payload is narrowed to AppletHideEventPayload, a subclass of EventPayload, so readers can
 * reach path and duration without a cast.
 */
data class AppletHideEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override var applet_ver: String?,
    override var applet_sequence: Int?,
    override var is_gray: Boolean?,
    override var basic_pack_version: String?,
    override var organ_id: String?,
    override val api_url: String,
    override val payload: AppletHideEventPayload,
    override val from: Int
) : Event<EventPayload>(
    "applet_hide", "小程序切入后台",
    timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, from
)
