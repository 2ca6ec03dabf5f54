/*
 * Filters report events by applet type and holds them back until the applet's basic info is known,
 * then passes each one to a caller-supplied action. record only lets through release applets that
 * are not set to offline. dispatch either queues an event under its applet id, or flushes that
 * applet's queue and then sends the event. Close, start-failure and access-exception events never
 * wait. Before sending, fillAppInfo copies fields from FinAppInfo into the event, each step
 * guarded by a null check.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostRegistry
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.Event
import java.util.concurrent.ConcurrentHashMap

abstract class EventRecorder : ReportEventStore {

    /**
     * Adding and removing a whole list both lock this. So each event either lands in the list a
     * flush takes, or in a fresh list created after that flush.
     */
    private val pendingRecordEvents: ConcurrentHashMap<String, ArrayList<Event<*>>> by lazy {
        ConcurrentHashMap<String, ArrayList<Event<*>>>()
    }

    private fun flushPending(host: Host, action: (Host, Event<*>) -> Unit) {
        // An unlocked check across all applets, so the lock is skipped when nothing is pending
        // anywhere.
        if (pendingRecordEvents.isNotEmpty()) {
            val finAppInfo = host.finAppInfo
            val list = synchronized(this) {
                // The removal and copy happen under the lock. The action then runs on the copy
                // outside the lock.
                pendingRecordEvents.remove(host.appId)?.toList()
            }
            list?.forEach {
                action.invoke(host, fillAppInfo(it, finAppInfo))
            }
        }
    }

    private fun dispatch(host: Host, baseEvent: Event<*>, action: (Host, Event<*>) -> Unit) {
        try {
            when (baseEvent) {
                is AppletCloseEvent, is AppletStartFailEvent, is AccessExceptionEvent -> {
                    // These events are sent even while basic info is missing, after whatever was
                    // queued for the applet.
                    flushPending(host, action)
                    action.invoke(host, fillAppInfo(baseEvent, host.finAppInfo))
                }
                else -> {
                    if (!host.finAppInfo.hasAppletBasicInfo()) {
                        synchronized(this) {
                            // Queued by the event's own applet_id, while flushPending removes by
                            // host.appId. Events are flushed only when the two match.
                            val list = pendingRecordEvents.getOrPut(baseEvent.applet_id) {
                                arrayListOf()
                            }
                            list.add(baseEvent)
                        }
                    } else {
                        // Pending events go out first, so action sees events in arrival order.
                        flushPending(host, action)
                        action.invoke(host, fillAppInfo(baseEvent, host.finAppInfo))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception from queueing, filling or the action is logged and swallowed, so
            // record never throws it to the caller.
            FLog.w("AbsEventRecorder", "record error", e)
        }
    }

    fun getHost(appId: String): Host? {
        // The running activity's host is preferred. Otherwise the registry of component hosts is asked.
        return (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.host
                ?: HostRegistry.getHost(appId)
    }

    fun record(host: Host?, event: Event<*>, action: (Host, Event<*>) -> Unit) {
        // 过滤掉调试版本和离线版小程序打点
        if (host != null) {
            val finAppInfo = host.finAppInfo
            // isOffline is compared with true, so a missing store config or a null flag counts as
            // online. appType must equal release exactly.
            if (finAppInfo.appType == "release" && finAppInfo.finStoreConfig?.isOffline != true) {
                dispatch(host, event, action)
            }
        }
    }

    /**
     * Changes and returns the same event object. applet_sequence is only set together with
     * applet_ver, and is_gray is set only when organ_id is still null.
     */
    private fun fillAppInfo(event: Event<*>, appInfo: FinAppInfo): Event<*> {
        return event.apply {
            if (applet_ver == null) {
                applet_ver = appInfo.appVersion
                applet_sequence = appInfo.sequence
            }
            if (organ_id == null) {
                is_gray = appInfo.isGrayVersion
            }
            if (basic_pack_version == null) {
                basic_pack_version = appInfo.frameworkVersion
            }
            if (organ_id == null) {
                organ_id = appInfo.groupId
            }
        }
    }

}
