/*
 * Wraps each report in an AppletEvent and passes it to a recorder that is built lazily on first
 * use.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.performance.AppletPerformanceRecorder

class AppletEventReporter : MarkerViewFactory {

    internal val finAppletPerformanceProfiler by lazy { AppletPerformanceRecorder() }

    /**
     * The subPackage goes to the recorder beside the event, not inside it.
     */
    fun reportEvent(appId: String, subPackage: String, name: String, timestamp: Long) {
        finAppletPerformanceProfiler.recordSubPackage(AppletEvent(appId, name, timestamp), subPackage)
    }

    fun reportSimpleEvent(appId: String, name: String, timestamp: Long) {
        finAppletPerformanceProfiler.record(AppletEvent(appId, name, timestamp))
    }
}
