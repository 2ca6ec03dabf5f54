/*
 * Keeps report events as lines under a per-key directory and tracks in count how many are stored.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.log.FLog

class ReportEventStore(
    context: Context,
    private val key: String
) : LineFileStore<ReportEvent>(context) {

    /**
     * Null means the count is unknown: saveAll and loadList set it to the list size, and
     * removeByName resets it to null.
     */
    private var count: Int? = null

    @Synchronized
    fun addEvent(event: ReportEvent) {
        // Only a known count is incremented, so it stays null until a full load or save.
        count = count?.plus(1)
        super.append(event)
    }

    override val directory: String
        get() {
            return "/reportevent/" + key
        }

    @Synchronized
    override fun removeByName(name: String) {
        count = null
        super.removeByName(name)
    }

    @Synchronized
    override fun saveAll(list: List<ReportEvent>) {
        count = list.size
        super.saveAll(list)
    }

    @Synchronized
    override fun loadList(fileName: String): List<ReportEvent>? {
        val list = super.loadList(fileName)
        count = list?.size
        return list
    }

    override fun idOf(m: ReportEvent): String {
        return m.id
    }

    override fun parseItem(content: String): ReportEvent? {
        // A malformed line is logged and turned into null, so loadList drops that event instead of
        // failing.
        return try {
            gson.fromJson(content, ReportEvent::class.java)
        } catch (ex: Exception) {
            FLog.e("ReportEventStore", "convert2SingleModel error\n$content", ex)
            ex.printStackTrace()
            null
        }
    }

    companion object
}
