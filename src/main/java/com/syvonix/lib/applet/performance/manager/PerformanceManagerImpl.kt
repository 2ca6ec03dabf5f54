/*
 * Keeps an applet's performance entries in a bounded buffer and pairs trace starts with their ends
 * to compute durations. It forwards each new entry to the log delegate and, when enabled, to the
 * service JS bridge. traceEventStart parks a start until traceEventEnd finds it, and the end is
 * then recorded through addPerformance like any other entry. Inner entries are stored but neither
 * counted against the limit nor sent to the observer.
 */
package com.syvonix.lib.applet.performance.manager

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log_delegate.LogDelegateManager
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import java.util.concurrent.CopyOnWriteArrayList

class PerformanceManagerImpl(private val host: Host) : IAppletPerformanceManager {

    companion object {
        private const val LOG_TAG = "PerformanceManagerImpl"
    }

    private var observerEnabled = false
    private var observedEntryTypes: List<String>? = null

    private val entries = CopyOnWriteArrayList<Performance>()
    private val traceStarts = CopyOnWriteArrayList<Performance>()
    /**
     * Limits only non-inner entries; 30 unless changed.
     */
    private var bufferSize = 30

    /**
     * Null or empty observed types let every type through; each entry is sent alone inside a data
     * array.
     */
    private fun notifyObserver(performance: Performance) {
        val types = observedEntryTypes
        if (observerEnabled &&
                !performance.isInnerEntry &&
                (types.isNullOrEmpty() || types.contains(performance.entryType))
            ) {
            host.sendToServiceJSBridge(
                    "onPerformanceObserver",
                    "{\"data\":[${gSon.toJson(performance)}]}"
                )
        }
    }

    override fun addPerformance(performance: Performance) {
        val lazyLoadTimeText = if (performance.lazyLoadTime != null) " lazyLoadTime:${performance.lazyLoadTime}" else ""
        FLog.d(LOG_TAG, "addPerformance: ${performance.entryType} ${performance.name} ${performance.duration}$lazyLoadTimeText")
        synchronized(entries) {
            if (entries.isNotEmpty() && !performance.isInnerEntry) {
                // With bufferSize 30 and 30 non-inner entries held, a new non-inner entry removes
                // entries from the head, inner ones included, until 29 non-inner remain, and is
                // then added, giving 30. An inner arrival never trims.
                var size = entries.count { !it.isInnerEntry }
                // 从头部移除记录，直到非内部记录数小于缓冲区大小
                fun trim() {
                    if (entries.isNotEmpty() && size >= bufferSize) {
                        if (!entries.removeAt(0).isInnerEntry) {
                            size--
                        }
                        trim()
                    }
                }
                trim()
            }

            entries.add(performance)
        }

        LogDelegateManager.insert(host.finAppInfo, performance)

        notifyObserver(performance)
    }

    override fun enablePerformanceObserver(
        enable: Boolean,
        entryTypes: List<String>
    ) {
        observerEnabled = enable
        observedEntryTypes = entryTypes
    }

    override fun getPerformanceList(): List<Performance> {
        return entries.toList()
    }

    /**
     * Takes effect on the next non-inner add; nothing is trimmed here.
     */
    override fun setPerformanceBufferSize(size: Int) {
        bufferSize = size
    }

    override fun traceEventEnd(performance: Performance) {
        //deal with start of same name and same tag
        val start = traceStarts.firstOrNull { it.entryType == performance.entryType && it.name == performance.name && (performance.tag == null || it.tag == performance.tag) }
        if (start != null) {
            // A missing time counts as 0. A start at 1000 and an end at 1250 give duration 250,
            // and startTime becomes 1000.
            performance.duration = (performance.startTime ?: 0) - (start.startTime ?: 0)
            performance.startTime = start.startTime
            if (performance.entryType == "navigation" && performance.name == "route") {
                performance.referrerPageId = start.referrerPageId
                performance.referrerPath = start.referrerPath
            }
            //When the end arrives and can be cleared
            traceStarts.remove(start)
        }
        val lazyLoadTime = if (performance.lazyLoadTime != null) " lazyLoadTime:${performance.lazyLoadTime}" else ""
        FLog.d(LOG_TAG, "trace event end: ${performance.entryType} ${performance.name} ${performance.duration}$lazyLoadTime")
        // An end with no matching start is still recorded, with its own duration.
        addPerformance(performance)
    }

    override fun traceEventStart(performance: Performance) {
        FLog.d(LOG_TAG, "trace event start: ${performance.entryType} ${performance.name} ${performance.startTime}")
        traceStarts.add(performance)
    }

}
