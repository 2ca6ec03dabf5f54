package com.syvonix.lib.applet.modules.report.model

/**
 * 页面加载耗时统计事件负载内容
 *
 */
data class PageLoadEventPayload(
        val page_id: String,
        val load_time: Long,
        val path: String
) : EventPayload()
