package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon

/**
 * An event that the recorder reports: its id and name, the applet it is about and a payload. The
 * applet's fields are filled in by the recorder where the caller left them null; userId by the
 * recorder from the configured user. Each event class declares the applet's fields itself.
 */
abstract class Event<Payload>(
    val event_id: String,
    val event_name: String,
    timestamp: Long,
    applet_id: String,
    applet_ver: String?,
    applet_sequence: Int?,
    is_gray: Boolean?,
    basic_pack_version: String?,
    organ_id: String?,
    api_url: String,
    payload: Payload,
    from: Int,
    custom_data: JsonObject? = null
) {
    abstract val timestamp: Long
    abstract val applet_id: String
    abstract var applet_ver: String?
    abstract var applet_sequence: Int?
    abstract var is_gray: Boolean?
    abstract var basic_pack_version: String?
    abstract var organ_id: String?
    abstract val api_url: String
    abstract val payload: Payload
    abstract val from: Int
    open val custom_data: JsonObject? get() = null

    var userId: String? = null
}

/** The payload's common part; the recorder sets the network's name. */
open class EventPayload {
    var net_name: String? = null
}

/** The stored form of an event: its id as type, the event as JSON, the store it reports to. */
fun Event<*>.toReportEvent(): ReportEvent =
    ReportEvent(java.util.UUID.randomUUID().toString(), event_id, gSon.toJson(this), timestamp).also { it.apiUrl = api_url }

/** A stored event read back for sending, with the fields it was recorded with. */
class StoredEvent(
    event_id: String, event_name: String,
    override val timestamp: Long,
    override val applet_id: String,
    override var applet_ver: String?,
    override var applet_sequence: Int?,
    override var is_gray: Boolean?,
    override var basic_pack_version: String?,
    override var organ_id: String?,
    override val api_url: String,
    override val payload: Any,
    override val from: Int,
    override val custom_data: JsonObject?
) : Event<Any>(event_id, event_name, timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version,
    organ_id, api_url, payload, from, custom_data)

fun ReportEvent.toEvent(): Event<Any> = gSon.fromJson(payload, StoredEvent::class.java)
