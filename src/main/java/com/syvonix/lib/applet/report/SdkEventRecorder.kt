/*
 * Builds analytics events for applet and page lifecycle, APM, custom data, clicks, shares and
 * access exceptions, adds common data to them, and routes them to registered callbacks, falling
 * back to a per-host store. Most record* overrides wrap their arguments in a typed Event and pass
 * it to dispatchEvent, which uses the ReportMode to choose between recording directly and the
 * inherited getHost/record path, which ends back in recordEvent. recordEvent converts the event to
 * a ReportEvent and offers it to the first callback that accepts it; if that callback's dispatch
 * fails, dispatchReportEvent stores the event and broadcasts it to every callback. Callbacks are
 * registered only through insert, and until one exists every recorded event is dropped.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.report.ReportEventStore.ReportEventItem
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.ApmMonitorEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCustomEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletLaunchEvent
import com.syvonix.lib.applet.modules.report.model.AppletShareEvent
import com.syvonix.lib.applet.modules.report.model.AppletShowEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.ElementClickEvent
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.EventPayload
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageLoadEvent
import com.syvonix.lib.applet.modules.report.model.PageLoadEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent
import com.google.gson.JsonObject
import java.util.Locale

/**
 * Its only state beyond EventRecorder is the callback set, so whether events go anywhere depends
 * entirely on what has been passed to insert beforehand.
 */
class SdkEventRecorder : EventRecorder() {

    /**
     * Contract recordEvent relies on: acceptsEvent selects the handler, handleEvent answers
     * whether to dispatch, dispatchWithCallback reports success or failure, and dispatch is the
     * plain broadcast used by the failure path.
     */
    interface EventCallback : ReportEventItem {
        fun acceptsEvent(event: ReportEvent): Boolean
        fun handleEvent(event: ReportEvent, callback: (Boolean) -> Unit)
        fun dispatch(event: ReportEvent)
        fun dispatchWithCallback(event: ReportEvent, callback: (Boolean) -> Unit)
    }

    /**
     * A mutableSetOf is insertion-ordered, so the callback that recordEvent picks is the earliest
     * registered one that accepts; inserting an equal callback twice keeps a single entry.
     */
    private val callbacks by lazy {
        mutableSetOf<EventCallback>()
    }

    /**
     * Mutates the event in place before it is converted, so the ReportEvent carries the token form
     * of the user id and the network name rather than the raw values.
     */
    private fun <Payload> addCommonData(event: Event<Payload>) {
        val userId = FinAppClient.finAppConfig?.userId
        if (!userId.isNullOrEmpty()) {
            // Only a non-empty configured user id is replaced; with no config or an empty id, the
            // userId the event was built with is left as is.
            event.userId = FinAppClient.appletApiManager.generateTokenWithOriginText(userId)
        }
        val payload = event.payload
        // The network name is written only when the payload is an EventPayload; other payload
        // types pass through unchanged.
        if (payload is EventPayload) {
            val context = FinAppClient.application
            if (context != null) {
                // Lowercased with the device's default locale, so the stored text follows that
                // locale's casing rules; a null network type leaves net_name untouched.
                val networkName = NetworkUtils.getNetworkType(context)?.lowercase(Locale.getDefault())
                if (networkName != null) {
                    payload.net_name = networkName
                }
            } else {
                FLog.w(TAG, "addCommonDataToEvent, context is null")
            }
        }
    }

    /**
     * Central sink for every path in this class: both direct modes and the record callbacks in
     * dispatchEvent end here, and exceptions thrown while it runs are logged, not propagated.
     */
    fun recordEvent(event: Event<*>) {
        try {
            addCommonData(event)
            FLog.d(TAG, "recordEvent $event")
            // Early exit before conversion means an event recorded while no callback is registered
            // is neither handed off nor stored.
            if (callbacks.isEmpty()) {
                FLog.d(TAG, "recordEvent callbacks is empty")
                return
            }

            val reportEvent = event.toReportEvent()
            // Only the first accepting callback handles the event; if none accepts, callback is
            // null and the event is silently discarded.
            val callback = callbacks.find { it.acceptsEvent(reportEvent) }
            // The decision is asynchronous: a false answer ends processing here, and only true
            // leads to dispatch.
            callback?.handleEvent(reportEvent) { shouldBeDisposed ->
                if (shouldBeDisposed) {
                    callback.dispatchWithCallback(reportEvent) { success ->
                        if (!success) {
                            // Fallback reached only on failed dispatch: the event is then saved to
                            // its host store and sent to every callback's dispatch, including the
                            // one that just failed.
                            dispatchReportEvent(reportEvent)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Swallowing the exception keeps a failing callback or conversion from breaking the
            // caller's lifecycle flow.
            e.printStackTrace()
            FLog.w(TAG, "recordEvent error", e)
        }
    }

    override fun recordAppletLaunch(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        createdTimestamp: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // The bare EventPayload() qualifies for the network name added in addCommonData.
        val event = AppletLaunchEvent(
            createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId, apiUrl, EventPayload(), sequence
        )
        dispatchEvent(appId, event, mode)
    }

    override fun recordAppletLaunchFail(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        scene: String,
        createdTimestamp: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
    }

    override fun recordAppletShow(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        createdTimestamp: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        dispatchEvent(
            appId, AppletShowEvent(
                createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId, apiUrl, EventPayload(), sequence
            ), mode
        )
    }

    override fun recordAppletHide(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        createdTimestamp: Long,
        duration: Long,
        scene: String,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // Duration and scene travel in the payload; the shared fields stay on the event itself.
        dispatchEvent(
            appId, AppletHideEvent(
                createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId,
                apiUrl, AppletHideEventPayload(scene, duration), sequence
            ), mode
        )
    }

    override fun recordAppletStart(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        duration: Long,
        launchChannel: String,
        createdTimestamp: Long,
        sessionId: String,
        scene: String,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // Note the payload order here: launchChannel, duration, sessionId, scene, which differs
        // from the parameter order above.
        dispatchEvent(
            appId, AppletStartEvent(
                createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId,
                apiUrl, AppletStartEventPayload(
                    launchChannel, duration, sessionId, scene
                ), sequence
            ), mode
        )
    }

    override fun recordAppletStartFail(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        scene: String,
        createdTimestamp: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        dispatchEvent(
            appId, AppletStartFailEvent(
                createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId,
                apiUrl, AppletStartFailEventPayload(scene), sequence
            ), mode
        )
    }

    override fun recordAppletClose(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        createdTimestamp: Long,
        duration: Long,
        totalDuration: Long,
        scene: String,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // Both the duration and the totalDuration arguments go into the payload, totalDuration
        // first.
        dispatchEvent(
            appId, AppletCloseEvent(
                createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId,
                apiUrl, AppletCloseEventPayload(
                    totalDuration, duration, scene
                ), sequence
            ), mode
        )
    }

    override fun recordPageLoad(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        pagePath: String,
        pageTitle: String,
        createdTimestamp: Long,
        duration: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        dispatchEvent(
            appId, PageLoadEvent(
                createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId,
                apiUrl, PageLoadEventPayload(
                    pagePath, duration, pageTitle
                ), sequence
            ), mode
        )
    }

    override fun recordPageShow(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        pagePath: String,
        pageTitle: String,
        createdTimestamp: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        dispatchEvent(
            appId, PageShowEvent(
                createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId,
                apiUrl, PageShowEventPayload(
                    pagePath, pageTitle
                ), sequence
            ), mode
        )
    }

    override fun recordPageHide(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        pagePath: String,
        pageTitle: String,
        createdTimestamp: Long,
        duration: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        dispatchEvent(
            appId, PageHideEvent(
                createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId,
                apiUrl, PageHideEventPayload(
                    pagePath, duration, pageTitle
                ), sequence
            ), mode
        )
    }

    override fun recordApmMonitor(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        apmScene: String,
        apmType: String,
        createdTimestamp: Long,
        apmProps: String,
        seqNum: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // apmProps must be a JSON object string; malformed text makes Gson throw here, before
        // anything is dispatched, and the exception leaves this method.
        val payload: JsonObject = gSon.fromJson(apmProps, JsonObject::class.java)
        val event = ApmMonitorEvent(
            apmScene, apmType, createdTimestamp, appId, appVersion, versionNum, isDebug, appName,
            userId, apiUrl, payload, seqNum
        )
        dispatchEvent(appId, event, mode)
    }

    override fun recordCustomData(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        createdTimestamp: Long,
        customData: String,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // customData is parsed the same way as the APM props, so a malformed string throws before
        // dispatchEvent is reached.
        val event = AppletCustomEvent(
            createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId, apiUrl,
            EventPayload(),
            sequence,
            gSon.fromJson(customData, JsonObject::class.java)
        )
        dispatchEvent(appId, event, mode)
    }

    override fun recordElementClick(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        createdTimestamp: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        dispatchEvent(appId, ElementClickEvent(
            createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId, apiUrl, EventPayload(), sequence
        ), mode)
    }

    override fun recordApiError(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        pagePath: String,
        pageTitle: String,
        createdTimestamp: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // A failed store request is reported as an AccessExceptionEvent carrying its url and error.
        dispatchEvent(
            appId,
            AccessExceptionEvent(
                createdTimestamp,
                appId,
                appVersion,
                versionNum,
                isDebug,
                appName,
                userId,
                apiUrl,
                AccessExceptionEventPayload(
                    pagePath,
                    pageTitle
                ),
                sequence
            ),
            mode
        )
    }

    override fun recordAppletShare(
        appId: String,
        appVersion: String?,
        versionNum: Int?,
        isDebug: Boolean?,
        appName: String?,
        userId: String?,
        apiUrl: String,
        createdTimestamp: Long,
        sequence: Int,
        mode: ReportEventStore.ReportMode
    ) {
        dispatchEvent(appId, AppletShareEvent(
            createdTimestamp, appId, appVersion, versionNum, isDebug, appName, userId, apiUrl, EventPayload(), sequence
        ), mode)
    }

    /**
     * A mode other than the three handled below matches no branch, so the event is dropped without
     * being recorded.
     */
    private fun dispatchEvent(appId: String, event: Event<*>, mode: ReportEventStore.ReportMode) {
        // Enum constants are singletons, so identity comparison picks the same branch as equals.
        if (mode === ReportEventStore.ReportMode.DIRECT) {
            recordEvent(event)
        } else if (mode === ReportEventStore.ReportMode.APPLET_RUNNING_DEFAULT_OR_DIRECT) {
            // With no host for the app the event is recorded immediately instead of waiting on the
            // host path; with a host it goes through record like DEFAULT.
            val host = getHost(appId)
            if (host == null) {
                recordEvent(event)
            } else {
                record(host, event) { _, event ->
                    recordEvent(event)
                }
            }
        } else if (mode === ReportEventStore.ReportMode.DEFAULT) {
            // Unlike the mode above, DEFAULT hands getHost's result to record even when it is
            // null.
            record(getHost(appId), event) { _, event ->
                recordEvent(event)
            }
        }
    }

    /**
     * Returns null when the application context is not yet set, and the store-backed methods below
     * then do nothing.
     */
    private fun getStoreManager(): StoreManager? {
        val context = FinAppClient.application
        return if (context == null) {
            FLog.w(TAG, "getStoreManager failed, context is null")
            null
        } else {
            StoreManager.getInstance(context)
        }
    }

    // Stores the event for its host, then hands it to every registered callback
    private fun dispatchReportEvent(event: ReportEvent) {
        // Storing and broadcasting sit in separate try blocks so a store failure still lets the
        // callbacks receive the event.
        FLog.d(TAG, "recordReportEvent : $event")
        try {
            val storeManager = getStoreManager()
            if (storeManager != null) {
                // The host store is keyed by the event's apiUrl; a missing store for that key
                // skips saving without error.
                val hostStore = storeManager.getHostStore(event.apiUrl)
                hostStore?.addEvent(event)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // An exception from one callback stops the loop, so callbacks after it in the set miss
            // this event.
            callbacks.forEach {
                it.dispatch(event)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.w(TAG, "recordReportEvent error", e)
        }
    }

    /**
     * Returns the first size items in loadItems order: with 10 stored and size 3, the first 3 come
     * back; a size above the count returns all of them.
     */
    override fun queryEvents(appId: String, size: Int): List<ReportEvent>? {
        return try {
            val storeManager = getStoreManager()
            // The store is looked up by the appId argument; a missing context or store yields null
            // instead of an empty list.
            storeManager?.getHostStore(appId)
                ?.loadItems()
                ?.take(size)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun saveEvents(appId: String, events: List<ReportEvent>) {
        try {
            val storeManager = getStoreManager()
            // Merge semantics belong to the host store; with no context or no store the events are
            // not saved, and exceptions are swallowed.
            storeManager?.getHostStore(appId)?.mergeAll(events)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only EventCallback items become callbacks; any other ReportEventItem is accepted and
     * ignored.
     */
    override fun <T : ReportEventItem> insert(item: T) {
        if (item is EventCallback) {
            callbacks.add(item)
        }
    }

    companion object {
        /**
         * This tag labels every log line from this recorder, including the per-event debug output
         * of recordEvent and dispatchReportEvent.
         */
        private const val TAG = "EventRecorder"
    }
}
