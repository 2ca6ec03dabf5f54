package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.modules.common.gSon

/**
 * The report settings as kept (ms and bytes), with the time they were stored.
 */
data class ReportConfigCache(
    val reportable: Boolean,
    val reportCountThreshold: Int,
    val reportInterval: Int,
    val reportMsgSizeThreshold: Int,
    val reportMsgTypes: List<String>,
    val cacheTime: Long
) {
    fun toJson(): String = gSon.toJson(this)

    companion object {
        /** null when the text is empty or not a cache. */
        fun fromJson(json: String?): ReportConfigCache? = try {
            gSon.fromJson(json, ReportConfigCache::class.java)?.takeIf { it.reportMsgTypes != null }
        } catch (e: Exception) {
            null
        }
    }
}
