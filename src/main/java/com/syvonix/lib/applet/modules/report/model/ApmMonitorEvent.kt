package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * A performance sample: its type and name, with the sampled values as a JSON object.
 */
class ApmMonitorEvent(
    val event_type: String,
    event_name: String,
    override val timestamp: Long,
    override val applet_id: String,
    override var applet_ver: String?,
    override var applet_sequence: Int?,
    override var is_gray: Boolean?,
    override var basic_pack_version: String?,
    override var organ_id: String?,
    override val api_url: String,
    override val payload: JsonObject,
    override val from: Int
) : Event<JsonObject>(
    event_type, event_name,
    timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, from
)
