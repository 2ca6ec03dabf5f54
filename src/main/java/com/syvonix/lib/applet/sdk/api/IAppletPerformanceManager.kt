package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.sdk.model.Performance

/**
 * An applet's performance timeline: entries added, start/end traces paired into one entry, the
 * buffer's size, and the observer that hands new entries to the applet.
 */
interface IAppletPerformanceManager {
    fun addPerformance(performance: Performance)

    fun enablePerformanceObserver(enable: Boolean, entryTypes: List<String>)

    fun getPerformanceList(): List<Performance>

    fun setPerformanceBufferSize(size: Int)

    fun traceEventEnd(performance: Performance)

    fun traceEventStart(performance: Performance)
}
