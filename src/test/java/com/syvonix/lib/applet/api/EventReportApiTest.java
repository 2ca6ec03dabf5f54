/*
 * Registers a Reporter with the SDK's event recorder. The applet's service then calls reportEvent
 * and reportApmMonitor, and the test waits until events of the matching type reach the Reporter.
 * Events are matched to the Reporter by the store's API server and told apart by their type. The
 * other tests check only the answers the calls give.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.db.entity.ReportEvent;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.report.SdkEventRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** reportEvent and reportApmMonitor from a launched applet's service reach the SDK's event recorder; bad calls fail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class EventReportApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /** A reporter of the recorder: keeps the events of one store. */
    private static final class Reporter implements SdkEventRecorder.EventCallback {
        final String apiServer;
        /**
         * CopyOnWriteArrayList lets the test stream over the list while events are being added.
         */
        final List<ReportEvent> handled = new CopyOnWriteArrayList<>();

        Reporter(String apiServer) {
            this.apiServer = apiServer;
        }

        /**
         * Takes only events whose API URL equals the store's server.
         */
        @Override
        public boolean acceptsEvent(ReportEvent event) {
            return event.getApiUrl().equals(apiServer);
        }

        @Override
        public void handleEvent(ReportEvent event, Function1<? super Boolean, Unit> callback) {
            // Keeps the event for the test to inspect; the callback is not invoked.
            handled.add(event);
        }

        @Override
        public void dispatch(ReportEvent event) {
        }

        @Override
        public void dispatchWithCallback(ReportEvent event, Function1<? super Boolean, Unit> callback) {
        }
    }

    @Test
    public void aCustomEventAndAScriptErrorOfTheServiceAreRecordedForTheStore() throws Exception {
        Reporter reporter = new Reporter(host.fixture.store.getApiServer());
        CommonKt.getEventRecorder().insert(reporter);
        // start sends the call without waiting for its answer; idleUntil then waits for the
        // custom_event to arrive.
        host.start("reportEvent", "{\"eventId\":\"buy\",\"data\":{\"n\":1}}");
        BridgeHost.idleUntil(() -> reporter.handled.stream().anyMatch(e -> e.getType().equals("custom_event")));
        ReportEvent custom = reporter.handled.stream().filter(e -> e.getType().equals("custom_event")).findFirst().get();
        // The payload holds the eventId as event_name, along with the data fields.
        assertTrue(custom.getPayload(), custom.getPayload().contains("\"event_name\":\"buy\"") && custom.getPayload().contains("\"n\":1"));

        host.start("reportApmMonitor", "{\"eventType\":\"ErrorType\",\"eventName\":\"TypeError\",\"payload\":{\"line\":3}}");
        BridgeHost.idleUntil(() -> reporter.handled.stream().anyMatch(e -> e.getType().equals("js_error")));
        ReportEvent error = reporter.handled.stream().filter(e -> e.getType().equals("js_error")).findFirst().get();
        // The js_error payload carries the given payload fields and a net_name key.
        assertTrue(error.getPayload(), error.getPayload().contains("\"line\":3") && error.getPayload().contains("\"net_name\""));
    }

    @Test
    public void aRecordedEventIsAnswered() throws Exception {
        assertEquals("reportEvent:ok", host.call("reportEvent", "{\"eventId\":\"buy\"}").getString("errMsg"));
    }

    @Test
    public void callsWithoutAnEventFail() throws Exception {
        // A call without an eventId, without an eventName, or with an unknown body each fails with
        // a bare :fail.
        assertEquals("reportEvent:fail", host.call("reportEvent", "{}").getString("errMsg"));
        assertEquals("reportApmMonitor:fail", host.call("reportApmMonitor", "{\"eventType\":\"ErrorType\"}").getString("errMsg"));
        assertEquals("reportInternalEvent:fail", host.call("reportInternalEvent", "{\"x\":1}").getString("errMsg"));
    }
}
