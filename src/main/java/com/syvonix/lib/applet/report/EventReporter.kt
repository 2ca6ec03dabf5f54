/*
 * Forwards applet analytics events to the host instead of keeping them locally. Each recordX
 * override looks up the host with getHost(appId) and builds a typed Event from the shared applet
 * fields plus an event-specific payload. It passes both to record along with a lambda that
 * forwards them to dispatchEvent. dispatchEvent chooses the bridge method from the event's runtime
 * type and flattens the fields into arguments. sendToHost then wraps that call in
 * host.invokeAidlServerApi and catches exceptions thrown by it. The storage hooks insert,
 * saveEvents and queryEvents hold nothing, and launch failures produce no call at all.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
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
import com.syvonix.lib.applet.ipc.ApiMessage
import com.google.gson.JsonObject

/**
 * desc   : 将上报事件转发给宿主
 */
internal class EventReporter : EventRecorder() {
    /**
     * Every record method follows the same pattern: it builds one event from the shared applet
     * fields and hands it to record with dispatchEvent as the sender.
     */
    override fun recordPageLoad(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        pageId: String,
        path: String,
        timestamp: Long,
        duration: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // The lambda given to record forwards whatever host and event it is handed straight to
        // dispatchEvent. PageLoadEventPayload is built positionally from pageId, duration and
        // path. dispatchEvent later reads its page_id, path and load_time, so reordering these
        // arguments changes what recordPageLoadEvent receives.
        record(
            getHost(appId),
            PageLoadEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                PageLoadEventPayload(
                    pageId,
                    duration,
                    path
                ),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * Launch, element click, share and show events carry no event-specific data. Each is built
     * with an empty EventPayload, and dispatchEvent sends only the shared applet fields, timestamp
     * and from.
     */
    override fun recordAppletLaunch(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        timestamp: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // The constructor arguments are positional: timestamp first, then appId, appVer,
        // appSequence, isGray, basicPackVersion, organId, apiUrl, then payload and from. Swapping
        // two String? arguments such as appVer and basicPackVersion would still compile, so keep
        // this order exactly.
        record(
            getHost(appId),
            AppletLaunchEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                EventPayload(),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * Nothing identifying the clicked element is taken or sent; recordElementClickEvent gets only
     * the shared fields, timestamp and from.
     */
    override fun recordElementClick(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        timestamp: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // Same positional layout as the launch event, with an empty payload, so the same ordering
        // rule applies.
        record(
            getHost(appId),
            ElementClickEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                EventPayload(),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * A share is reported with the shared applet fields only; no target or channel is part of the
     * event.
     */
    override fun recordAppletShare(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        timestamp: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // Built like the launch event; dispatchEvent routes it to recordAppletShareEvent by its
        // runtime type.
        record(
            getHost(appId),
            AppletShareEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                EventPayload(),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * Launch failures are neither built into an event nor sent to the host. Start failures are
     * reported by recordAppletStartFail, which does dispatch an AppletStartFailEvent.
     */
    override fun recordAppletLaunchFail(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        eventDesc: String,
        timestamp: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // no op
    }

    /**
     * An API error becomes an AccessExceptionEvent, so it reaches the host through
     * recordAccessExceptionEvent. The url parameter goes into the payload, separate from apiUrl,
     * which stays among the shared fields; both are sent.
     */
    override fun recordApiError(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        url: String,
        eventDesc: String,
        timestamp: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // The payload takes url and then eventDesc; dispatchEvent reads payload.url and
        // payload.event_desc in that order, before timestamp and from.
        record(
            getHost(appId),
            AccessExceptionEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                AccessExceptionEventPayload(
                    url,
                    eventDesc
                ),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * Events are handed to the host as they are recorded, so there is no local queue here; an item
     * passed to insert is discarded.
     */
    override fun <T : ReportEventStore.ReportEventItem> insert(item: T) {
        // no op
    }

    /**
     * Any list passed here is dropped for every appId, so nothing saved through this class can be
     * read back.
     */
    override fun saveEvents(appId: String, events: List<ReportEvent>) {
        // no op
    }

    /**
     * Returns null rather than an empty list for any appId and limit, so callers of this store
     * must handle null.
     */
    override fun queryEvents(appId: String, limit: Int): List<ReportEvent>? {
        return null
    }

    /**
     * Each branch calls exactly one bridge method and copies the event's fields into its
     * arguments. Nullable Int and Boolean fields become strings through ?.toString(): appSequence
     * 3 becomes "3" and isGray false becomes "false". A null stays null instead of turning into
     * the text "null".
     */
    private fun dispatchEvent(host: Host, report: Event<*>) {
        // This when is a statement with no else branch, so an Event of any type not listed makes
        // no host call and raises no error. Each branch is a smart cast, which is what lets it
        // read that type's own payload fields. The first matching branch wins.
        when (report) {
            is AppletLaunchEvent -> sendToHost(host, "recordAppletLaunchEvent") { bridge ->
                bridge.recordAppletLaunchEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.timestamp,
                    report.from
                )
            }
            is AppletShowEvent -> sendToHost(host, "recordAppletShowEvent") { bridge ->
                bridge.recordAppletShowEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.timestamp,
                    report.from
                )
            }
            is AppletHideEvent -> sendToHost(host, "recordAppletHideEvent") { bridge ->
                bridge.recordAppletHideEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.timestamp,
                    report.payload.duration,
                    report.payload.path,
                    report.from
                )
            }
            is AppletStartEvent -> sendToHost(host, "recordAppletStartEvent") { bridge ->
                bridge.recordAppletStartEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.payload.load_time,
                    report.payload.event_desc,
                    report.timestamp,
                    report.payload.open_type,
                    report.payload.path,
                    report.from
                )
            }
            is AppletStartFailEvent -> sendToHost(host, "recordAppletStartFailEvent") { bridge ->
                bridge.recordAppletStartFailEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.payload.event_desc,
                    report.timestamp,
                    report.from
                )
            }
            is AppletCloseEvent -> sendToHost(host, "recordAppletCloseEvent") { bridge ->
                bridge.recordAppletCloseEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.timestamp,
                    report.payload.open_time,
                    report.payload.close_time,
                    report.payload.path,
                    report.from
                )
            }
            is AppletShareEvent -> sendToHost(host, "recordAppletShareEvent") { bridge ->
                bridge.recordAppletShareEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.timestamp,
                    report.from
                )
            }
            is ElementClickEvent -> sendToHost(host, "recordElementClickEvent") { bridge ->
                bridge.recordElementClickEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.timestamp,
                    report.from
                )
            }
            is PageShowEvent -> sendToHost(host, "recordPageShowEvent") { bridge ->
                bridge.recordPageShowEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.payload.page_id,
                    report.payload.path,
                    report.timestamp,
                    report.from
                )
            }
            is PageHideEvent -> sendToHost(host, "recordPageHideEvent") { bridge ->
                bridge.recordPageHideEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.payload.page_id,
                    report.payload.path,
                    report.timestamp,
                    report.payload.duration,
                    report.from
                )
            }
            is PageLoadEvent -> sendToHost(host, "recordPageLoadEvent") { bridge ->
                bridge.recordPageLoadEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.payload.page_id,
                    report.payload.path,
                    report.timestamp,
                    report.payload.load_time,
                    report.from
                )
            }
            is AccessExceptionEvent -> sendToHost(host, "recordAccessExceptionEvent") { bridge ->
                bridge.recordAccessExceptionEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.payload.url,
                    report.payload.event_desc,
                    report.timestamp,
                    report.from
                )
            }
            is ApmMonitorEvent -> sendToHost(host, "recordApmMonitorEvent") { bridge ->
                bridge.recordApmMonitorEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.event_type,
                    report.event_name,
                    report.timestamp,
                    report.payload.toString(),
                    report.from
                )
            }
            is AppletCustomEvent -> sendToHost(host, "recordCustomDataEvent") { bridge ->
                bridge.recordCustomDataEvent(
                    report.applet_id,
                    report.applet_ver,
                    report.applet_sequence?.toString(),
                    report.is_gray?.toString(),
                    report.basic_pack_version,
                    report.organ_id,
                    report.api_url,
                    report.timestamp,
                    report.custom_data.toString(),
                    report.from
                )
            }
        }
    }

    /**
     * 向客户端发送上报事件
     */
    private fun sendToHost(host: Host, event: String, action: (ApiMessage) -> Unit) {
        // The string given to invokeAidlServerApi is always the name of the bridge method called inside the
        // action, for example "recordPageShowEvent" with bridge.recordPageShowEvent. The one
        // exception is custom data, which is sent as "recordCustomDataEvent". Keep each pair in
        // step when adding an event type.
        host.invokeAidlServerApi(event) {
            // The try covers only the bridge call made by the action. A failure there is printed
            // and not rethrown from this callback, and the callback still yields null.
            try {
                // it is the ApiMessage that invokeAidlServerApi hands to the callback; the action
                // calls one record method on it with the flattened fields.
                action(it)
            } catch (ex: Exception) {
                // Only Exception and its subclasses are caught here; an Error passes through. The
                // trace is printed and the report is not retried.
                ex.printStackTrace()
            }
            // The callback always yields null, so whatever the bridge method returns is dropped
            // and nothing is passed back through invokeAidlServerApi.
            null
        }
    }

    /**
     * A show event carries only the shared fields and an empty payload, so no page or path reaches
     * recordAppletShowEvent.
     */
    override fun recordAppletShow(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        timestamp: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // Built positionally like the launch event; dispatchEvent selects recordAppletShowEvent
        // from the AppletShowEvent type.
        record(
            getHost(appId),
            AppletShowEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                EventPayload(),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * Unlike show, a hide carries how long the applet was visible (duration) and the current path,
     * both placed in the payload.
     */
    override fun recordAppletHide(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        timestamp: Long,
        duration: Long,
        path: String,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // AppletHideEventPayload takes path before duration, the reverse of this method's
        // parameter order. dispatchEvent reads payload.duration and then payload.path for
        // recordAppletHideEvent.
        record(
            getHost(appId),
            AppletHideEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                AppletHideEventPayload(
                    path,
                    duration
                ),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * A start carries four payload values: load time, description, open type and path. Every other
     * argument fills the shared fields.
     */
    override fun recordAppletStart(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        loadTime: Long,
        eventDesc: String,
        timestamp: Long,
        openType: String,
        path: String,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // The payload is built as eventDesc, loadTime, openType, path, which differs from the
        // parameter order. dispatchEvent sends load_time and event_desc, then the shared
        // timestamp, then open_type and path. So eventDesc and openType, both Strings, would
        // compile if swapped.
        record(
            getHost(appId),
            AppletStartEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                AppletStartEventPayload(
                    eventDesc,
                    loadTime,
                    openType,
                    path
                ),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * Unlike recordAppletLaunchFail, this failure is built into an event and sent to the host,
     * with eventDesc as its only payload value.
     */
    override fun recordAppletStartFail(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        eventDesc: String,
        timestamp: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // AppletStartFailEventPayload holds just eventDesc, which dispatchEvent sends as
        // event_desc ahead of timestamp and from.
        record(
            getHost(appId),
            AppletStartFailEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                AppletStartFailEventPayload(
                    eventDesc
                ),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * This method takes three Long times: timestamp for the event itself, plus openTime and
     * closeTime, which go into the payload.
     */
    override fun recordAppletClose(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        timestamp: Long,
        openTime: Long,
        closeTime: Long,
        path: String,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // The payload constructor is called positionally with closeTime first, then openTime, then
        // path. Both times are Long, so a mismatch with the constructor's order would compile and
        // only show up as exchanged open_time and close_time in recordAppletCloseEvent.
        record(
            getHost(appId),
            AppletCloseEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                AppletCloseEventPayload(
                    closeTime,
                    openTime,
                    path
                ),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * A page show carries the page id and path but no duration; both go into the payload and are
     * sent before timestamp.
     */
    override fun recordPageShow(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        pageId: String,
        path: String,
        timestamp: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // PageShowEventPayload takes pageId then path, matching the order dispatchEvent reads
        // page_id and path for recordPageShowEvent.
        record(
            getHost(appId),
            PageShowEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                PageShowEventPayload(
                    pageId,
                    path
                ),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * A page hide adds duration to the page id and path. dispatchEvent sends it after timestamp,
     * unlike page load, which sends load_time after timestamp.
     */
    override fun recordPageHide(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        pageId: String,
        path: String,
        timestamp: Long,
        duration: Long,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // The payload takes pageId, duration, path; dispatchEvent reads page_id, path, then
        // timestamp and payload.duration.
        record(
            getHost(appId),
            PageHideEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                PageHideEventPayload(
                    pageId,
                    duration,
                    path
                ),
                from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * Here eventType and eventName are top-level fields of the event, not payload values, and json
     * holds the monitoring data as text.
     */
    override fun recordApmMonitor(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        eventType: String,
        eventName: String,
        timestamp: Long,
        json: String,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // The host is looked up before the JSON is parsed, so the lookup has already happened even
        // when parsing fails.
        val targetHost = getHost(appId)
        // The json text is converted into a JsonObject on the caller's thread, before any IPC
        // takes place. If that step throws, the exception leaves recordApmMonitor, because the
        // try/catch in sendToHost covers only the bridge call.
        val payload = gSon.fromJson(json, JsonObject::class.java)
        // Named arguments are used here, so this list need not follow the constructor's order.
        // dispatchEvent sends payload.toString(), so the host gets JSON re-serialised from the
        // parsed object rather than the original text.
        record(
            targetHost,
            ApmMonitorEvent(
                event_type = eventType,
                event_name = eventName,
                timestamp = timestamp,
                applet_id = appId,
                applet_ver = appVer,
                applet_sequence = appSequence,
                is_gray = isGray,
                basic_pack_version = basicPackVersion,
                organ_id = organId,
                api_url = apiUrl,
                payload = payload,
                from = from
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

    /**
     * Custom data reaches the host as recordCustomDataEvent with the caller's JSON as one string
     * argument.
     */
    override fun recordCustomData(
        appId: String,
        appVer: String?,
        appSequence: Int?,
        isGray: Boolean?,
        basicPackVersion: String?,
        organId: String?,
        apiUrl: String,
        timestamp: Long,
        json: String,
        from: Int,
        mode: ReportEventStore.ReportMode
    ) {
        // As with APM events, the host is fetched first and the JSON parsed afterwards on the
        // caller's thread.
        val targetHost = getHost(appId)
        // The payload stays an empty EventPayload; the caller's data travels separately as
        // customData and the payload itself is not sent.
        val payload = EventPayload()
        // Malformed json makes Gson throw here, before record is reached. The try/catch in
        // sendToHost does not cover this step, so the exception leaves recordCustomData.
        val customData = gSon.fromJson(json, JsonObject::class.java)
        // customData is the last positional argument, after from. dispatchEvent sends
        // custom_data.toString() to recordCustomDataEvent, so the host receives the JSON
        // re-serialised from the parsed object.
        record(
            targetHost,
            AppletCustomEvent(
                timestamp,
                appId,
                appVer,
                appSequence,
                isGray,
                basicPackVersion,
                organId,
                apiUrl,
                payload,
                from,
                customData
            )
        ) { host, event ->
            dispatchEvent(host, event)
        }
    }

}
