/*
 * Measures how long each stage of loading and launching an applet takes, and writes each duration
 * to the debug log. Events for each appId are added to a per-app list in the order they arrive.
 * When a "done" or later event arrives, recordStep finds the most recent matching start event in
 * that list and logs the difference between the two timestamps. A "start" event clears the list so
 * each launch is timed on its own, and "success" or "failure" also log the total time since
 * "start". Both public methods are synchronized on the instance, so they never touch the shared
 * map at the same time.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.main.event.AppletEvent
import com.syvonix.lib.applet.modules.log.FLog
import java.text.SimpleDateFormat
import java.util.Locale

internal class AppletPerformanceRecorder {

    /**
     * Maps appId to that applet's events in arrival order. Entries are never removed; a list is
     * only cleared when a new "start" arrives.
     */
    private val appletEvents: HashMap<String, MutableList<AppletEvent>> by lazy { HashMap<String, MutableList<AppletEvent>>() }
    /**
     * Only used inside the synchronized record, so this shared formatter is never used by two
     * threads at once.
     */
    private val format: SimpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()) }

    @Synchronized
    fun record(appletEvent: AppletEvent) {
        val appId = appletEvent.appId
        // getOrPut creates an empty list on the first event for an appId, so every branch below
        // can read and append without a null check.
        val list = appletEvents.getOrPut(appId) { mutableListOf() }
        val timestamp = appletEvent.timestamp
        when (appletEvent.name) {
            "start" -> {
                // Clearing drops the previous launch's events, so lookups by name cannot match a
                // stale start from an earlier run.
                list.clear()
                list.add(appletEvent)
                FLog.d(TAG, "Start applet $appId ${format.format(System.currentTimeMillis())}")
            }
            "get_applet_info_done" -> {
                // Each done branch logs before adding itself. For example, a start at 1000 and a
                // done at 1350 logs 350. If no start with that name was recorded, nothing is
                // logged.
                recordStep(appId, list, "get_applet_info_start", timestamp, "get_applet_info")
                list.add(appletEvent)
            }
            "download_applet_done" -> {
                recordStep(appId, list, "download_applet_start", timestamp, "download_applet")
                list.add(appletEvent)
            }
            "unzip_applet_done" -> {
                recordStep(appId, list, "unzip_applet_start", timestamp, "unzip_applet")
                list.add(appletEvent)
            }
            "get_framework_info_done" -> {
                recordStep(appId, list, "get_framework_info_start", timestamp, "get_framework_info")
                list.add(appletEvent)
            }
            "download_framework_done" -> {
                recordStep(appId, list, "download_framework_start", timestamp, "download_framework")
                list.add(appletEvent)
            }
            "unzip_framework_done" -> {
                recordStep(appId, list, "unzip_framework_start", timestamp, "unzip_framework")
                list.add(appletEvent)
            }
            "on_service_start" -> {
                // The service stage is timed from load_service_start. The event is then stored
                // under its own name, so success can later be measured from it.
                recordStep(appId, list, "load_service_start", timestamp, "service_start")
                list.add(appletEvent)
            }
            "launch_applet_start" -> {
                // Logged under the tag start, measuring the gap between the overall start and
                // launch_applet_start.
                recordStep(appId, list, "start", timestamp, "start")
                list.add(appletEvent)
            }
            "launch_applet_done" -> {
                recordStep(appId, list, "launch_applet_start", timestamp, "launch")
                list.add(appletEvent)
            }
            "success" -> {
                // Two lines are logged: the time since the service started, and the whole launch.
                // For example, start at 1000 and success at 4200 gives all 3200.
                recordStep(appId, list, "on_service_start", timestamp, "success")
                recordStep(appId, list, "start", timestamp, "all")
                list.add(appletEvent)
            }
            "failure" -> {
                // With a null name, failure is timed against the latest event in the list,
                // whichever stage that was.
                recordStep(appId, list, null, timestamp, "failure")
                recordStep(appId, list, "start", timestamp, "all")
                list.add(appletEvent)
            }
            else -> {
                // Unrecognised names are only stored. They can serve as start points for later
                // lookups but log nothing themselves.
                list.add(appletEvent)
            }
        }
    }

    /**
     * Times the download and unzip of one named sub-package. The name is appended to the event
     * name, so several sub-packages of one appId keep separate start events. For example,
     * download_sub_package_start with name a is stored as download_sub_package_start_a, and the
     * matching done event looks up exactly that name. Events with any other name are neither
     * stored nor logged here.
     */
    @Synchronized
    fun recordSubPackage(appletEvent: AppletEvent, name: String) {
        val appId = appletEvent.appId
        val list = appletEvents.getOrPut(appId) { mutableListOf() }
        val eventName = appletEvent.name
        val currName = "${eventName}_${name}"
        val timestamp = appletEvent.timestamp
        when (eventName) {
            "download_sub_package_start" -> {
                // A new event is stored instead of the given one, because it must carry the
                // suffixed name.
                list.add(AppletEvent(appId, currName, timestamp))
            }
            "download_sub_package_done" -> {
                val prevName = "download_sub_package_start_${name}"
                val prevTag = "download_package_${name}"
                recordStep(appId, list, prevName, timestamp, prevTag)
                list.add(AppletEvent(appId, currName, timestamp))
            }
            "unzip_sub_package_start" -> {
                list.add(AppletEvent(appId, currName, timestamp))
            }
            "unzip_sub_package_done" -> {
                val prevName = "unzip_sub_package_start_${name}"
                val prevTag = "unzip_package_${name}"
                recordStep(appId, list, prevName, timestamp, prevTag)
                list.add(AppletEvent(appId, currName, timestamp))
            }
        }
    }

    /**
     * Logs the time elapsed since the recorded event called [name],
     * or since the last recorded event when no name is given.
     */
    private fun recordStep(appId: String, list: MutableList<AppletEvent>, name: String?, timestamp: Long, tag: String) {
        // With no name and an empty list, the fallback of 0 makes the logged cost equal to the raw
        // timestamp.
        if (name.isNullOrBlank()) {
            FLog.d(TAG, "$appId $tag cost time : ${timestamp - (list.lastOrNull()?.timestamp ?: 0L)}")
        } else {
            try {
                // lastOrNull searches from the end, so when a name repeats, the most recent event
                // wins. No match means no log line.
                list.lastOrNull { name == it.name }?.let {
                    FLog.d(TAG, "$appId $tag cost time : ${timestamp - it.timestamp}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private companion object {
        private const val TAG = "AppletPerformance"
    }

}
