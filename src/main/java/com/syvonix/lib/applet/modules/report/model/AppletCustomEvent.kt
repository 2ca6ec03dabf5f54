/*
 * Models the report event for a custom event. The constructor hands its fields to the generic
 * Event base with the type key "custom_event", a Chinese display label and the caller's extra
 * JSON.
 */
package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * custom_data is handed to Event as an extra final argument.
 */
data class AppletCustomEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override var applet_ver: String?,
    override var applet_sequence: Int?,
    override var is_gray: Boolean?,
    override var basic_pack_version: String?,
    override var organ_id: String?,
    override val api_url: String,
    override val payload: EventPayload,
    override val from: Int,
    override val custom_data: JsonObject
) : Event<EventPayload>(
    "custom_event", "自定义事件",
    timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, 0,
    custom_data
)
