package com.syvonix.lib.applet.modules.report.model

/**
 * 小程序分享 事件
 */
data class AppletShareEvent(
        override val timestamp: Long,
        override val applet_id: String,
        override var applet_ver: String?,
        override var applet_sequence: Int?,
        override var is_gray: Boolean?,
        override var basic_pack_version: String?,
        override var organ_id: String?,
        override val api_url: String,
        override val payload: EventPayload,
        override val from: Int
) : Event<EventPayload>(
        event_id = "applet_share",
        event_name = "小程序分享",
        timestamp = timestamp,
        applet_id = applet_id,
        applet_ver = applet_ver,
        applet_sequence = applet_sequence,
        is_gray = is_gray,
        basic_pack_version = basic_pack_version,
        organ_id = organ_id,
        api_url = api_url,
        payload = payload,
        from = from
)
