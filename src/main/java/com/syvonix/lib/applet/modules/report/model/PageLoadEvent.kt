package com.syvonix.lib.applet.modules.report.model

/**
 * 页面加载耗时统计事件
 *
 */
data class PageLoadEvent(
        override val timestamp: Long,
        override val applet_id: String,
        override var applet_ver: String?,
        override var applet_sequence: Int?,
        override var is_gray: Boolean?,
        override var basic_pack_version: String?,
        override var organ_id: String?,
        override val api_url: String,
        override val payload: PageLoadEventPayload,
        override val from: Int
) : Event<EventPayload>("page_load", "页面加载", timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, from)
