package com.syvonix.lib.applet.report;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.ReportEvent;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent;
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload;
import com.syvonix.lib.applet.modules.report.model.AppletShowEvent;
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent;
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload;
import com.syvonix.lib.applet.modules.store.FinStore;
import com.syvonix.lib.applet.modules.report.model.Event;
import com.syvonix.lib.applet.modules.report.model.EventPayload;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The events of an applet loaded through AppHost (screen opened with the launcher's intent,
 * behind the sdk-key check) reach the recorder's reporters; what a reporter fails to send is kept
 * in the store's event list. Then the recorder's rules: only released, online applets; events wait
 * for the applet's store record. The store's private reporter: a batch when the store's count is
 * reached or its interval has passed; only the types the store's settings list; a large event alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class EventRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;

    /** A reporter as the recorder sees it: takes the events of one store, sends none. */
    static class Reporter implements SdkEventRecorder.EventCallback {
        final String apiServer;
        final List<ReportEvent> handled = new ArrayList<>();

        Reporter(String apiServer) {
            this.apiServer = apiServer;
        }

        @Override
        public boolean acceptsEvent(ReportEvent event) {
            return event.getApiUrl().equals(apiServer);
        }

        @Override
        public void handleEvent(ReportEvent event, Function1<? super Boolean, Unit> callback) {
            handled.add(event);
            callback.invoke(true);
        }

        @Override
        public void dispatch(ReportEvent event) {
        }

        @Override
        public void dispatchWithCallback(ReportEvent event, Function1<? super Boolean, Unit> callback) {
            callback.invoke(false);
        }
    }

    private static void idleUntil(long end) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() < end);
        Thread.sleep(10);
    }

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
    }

    @After
    public void tearDown() {
        FinAppClient.setApplication(null);
        fixture.close();
    }

    @Test
    public void anAppletsStartIsRecordedAndKeptForItsStore() throws Exception {
        Reporter reporter = new Reporter(fixture.store.getApiServer());
        CommonKt.getEventRecorder().insert(reporter);
        // the applet opened as the program opens it: the service starts, the first page's DOM is ready
        try (BridgeHost host = new BridgeHost(fixture, "demo")) {
            BridgeHost.idleUntil(() -> reporter.handled.stream().anyMatch(e -> e.getType().equals("applet_start")));
            // The first page's show (PageChangeListener) comes first, then the start.
            assertEquals("page_show", reporter.handled.get(0).getType());
            ReportEvent start = reporter.handled.get(1);
            assertEquals("applet_start", start.getType());
            JsonObject json = CommonKt.getGSon().fromJson(start.getPayload(), JsonObject.class);
            assertEquals("demo", json.get("applet_id").getAsString());
            assertEquals("1.0.0", json.get("applet_ver").getAsString());
            assertEquals("g1", json.get("organ_id").getAsString());
            // The reporter could not send it: it is kept for the store, to go with the next batch.
            List<ReportEvent> kept = CommonKt.getEventRecorder().queryEvents(fixture.store.getApiServer(), 10);
            assertEquals(start.getId(), kept.get(1).getId());
        }
    }

    @Test
    public void anAppletProcesssReporterHandsItsEventsToTheSdksRecorder() {
        Reporter reporter = new Reporter(fixture.store.getApiServer());
        CommonKt.getEventRecorder().insert(reporter);
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType("release");
        info.setAppVersion("1.0.0");
        info.setFinStoreConfig(fixture.store);
        Robolectric.buildActivity(FinAppHomeActivity.class, new Intent(app, FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "demo").putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1")).setup();
        // Through the main-process call (ApiMessage) to the SDK's recorder: a page's hide, then its load.
        EventReporter applet = new EventReporter();
        applet.recordPageHide("demo", null, null, null, null, null, fixture.store.getApiServer(), "1",
                "pages/index", 5L, 300L, 0, ReportEventStore.ReportMode.DEFAULT);
        applet.recordPageLoad("demo", null, null, null, null, null, fixture.store.getApiServer(), "1",
                "pages/index", 6L, 120L, 0, ReportEventStore.ReportMode.DEFAULT);
        List<String> types = new ArrayList<>();
        for (ReportEvent event : reporter.handled) {
            types.add(event.getType());
        }
        assertTrue(types.indexOf("page_hide") >= 0 && types.indexOf("page_hide") < types.indexOf("page_load"));
        JsonObject hide = CommonKt.getGSon().fromJson(reporter.handled.get(types.indexOf("page_hide")).getPayload(), JsonObject.class);
        assertEquals(300, hide.getAsJsonObject("payload").get("duration").getAsInt());
        assertEquals("1.0.0", hide.get("applet_ver").getAsString());
    }

    private static Event<?> show(String appId) {
        return new AppletShowEvent(1L, appId, null, null, null, null, null, "http://store", new EventPayload(), 0);
    }

    @Test
    public void onlyReleasedOnlineAppletsAreRecordedAndEventsWaitForTheStoreRecord() {
        FinAppInfo trial = new FinAppInfo();
        trial.setAppId("app1");
        trial.setAppType("trial");
        trial.setFinStoreConfig(new FinStoreConfig());
        // the applet screen's own host, as opened with the launcher's intent
        Host host = Robolectric.buildActivity(FinAppHomeActivity.class, new Intent(app, FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "app1").putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(trial))).setup().get().getHost();
        FinAppInfo info = host.getFinAppInfo();
        SdkEventRecorder recorder = new SdkEventRecorder();
        List<Event<?>> recorded = new ArrayList<>();
        Function2<Host, Event<?>, Unit> keep = (h, e) -> {
            recorded.add(e);
            return Unit.INSTANCE;
        };

        recorder.record(host, show("app1"), keep);
        info.setAppType("release");
        info.getFinStoreConfig().setOffline(true);
        recorder.record(host, show("app1"), keep);
        assertEquals(0, recorded.size());

        // Released and online, but the store's record is not known yet: the event waits; a close
        // passes at once and takes the waiting ones along, with the applet's fields filled in.
        info.getFinStoreConfig().setOffline(false);
        recorder.record(host, show("app1"), keep);
        assertEquals(0, recorded.size());
        info.setAppVersion("2.0.0");
        info.setGroupId("g2");
        recorder.record(host, new AppletCloseEvent(2L, "app1", null, null, null, null, null, "http://store",
                new AppletCloseEventPayload(2L, 1L, "pages/index"), 0), keep);
        assertEquals(2, recorded.size());
        assertEquals("applet_show", recorded.get(0).getEvent_id());
        assertEquals("2.0.0", recorded.get(0).getApplet_ver());
        assertEquals("g2", recorded.get(1).getOrgan_id());
    }

    private static Event<?> start(String appId, String apiUrl) {
        return new AppletStartEvent(1L, appId, "1.0.0", 1, false, null, "g1", apiUrl,
                new AppletStartEventPayload("", 10L, "", "pages/index"), 0);
    }

    /** A store's private reporter, registered once its report settings are fetched and kept. */
    private PrivateReporter privateReporter() throws InterruptedException {
        CountDownLatch fetched = new CountDownLatch(1);
        new ReportConfigRepository(app, new FinStore(fixture.store)).checkReportConfigCache(cache -> fetched.countDown());
        StoreFixture.await(fetched);
        PrivateReporter reporter = new PrivateReporter(app, fixture.config, new FinStore(fixture.store));
        reporter.register();
        return reporter;
    }

    /** Runs the reports' random delay (up to 10 s), then waits for the store to have [count] reports. */
    private void awaitReports(int count) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        long end = System.currentTimeMillis() + 10_000;
        while (fixture.server.reports.size() < count) {
            idleUntil(end);
        }
    }

    @Test
    public void theStoresEventsAreReportedInABatchOnceTheirCountIsReached() throws Exception {
        privateReporter();
        SdkEventRecorder recorder = (SdkEventRecorder) CommonKt.getEventRecorder();
        // The store's settings: a batch of 20 events, or every 600 s.
        for (int i = 0; i < 19; i++) {
            recorder.recordEvent(start("demo", fixture.store.getApiServer()));
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, fixture.server.reports.size());
        assertEquals(19, recorder.queryEvents(fixture.store.getApiServer(), 300).size());

        recorder.recordEvent(start("demo", fixture.store.getApiServer()));
        awaitReports(1);
        JsonObject report = CommonKt.getGSon().fromJson(fixture.server.reports.get(0), JsonObject.class);
        assertEquals(20, report.getAsJsonObject("record").getAsJsonArray("events").size());
        assertEquals("demo", report.getAsJsonObject("record").getAsJsonArray("events").get(0)
                .getAsJsonObject().get("applet_id").getAsString());
        assertEquals(app.getPackageName(), report.getAsJsonObject("record").getAsJsonObject("appInfo")
                .get("packageName").getAsString());
        // What was sent leaves the store's list.
        assertEquals(0, recorder.queryEvents(fixture.store.getApiServer(), 300).size());
    }

    @Test
    public void onlyListedTypesAreTakenAndALargeEventIsSentAlone() throws Exception {
        privateReporter();
        SdkEventRecorder recorder = (SdkEventRecorder) CommonKt.getEventRecorder();
        recorder.recordEvent(show("demo"));
        recorder.recordEvent(new AppletShowEvent(1L, "demo", null, null, null, null, null,
                fixture.store.getApiServer(), new EventPayload(), 0));
        assertEquals(null, recorder.queryEvents(fixture.store.getApiServer(), 300));

        // Above the size threshold (5 KB): sent at once on its own, and not kept.
        recorder.recordEvent(start(new String(new char[6000]).replace('\0', 'x'), fixture.store.getApiServer()));
        awaitReports(1);
        JsonObject report = CommonKt.getGSon().fromJson(fixture.server.reports.get(0), JsonObject.class);
        assertEquals(1, report.getAsJsonObject("record").getAsJsonArray("events").size());
        assertEquals(null, recorder.queryEvents(fixture.store.getApiServer(), 300));
    }

    @Test
    public void fewerEventsGoOnceTheStoresIntervalHasPassed() throws Exception {
        privateReporter();
        SdkEventRecorder recorder = (SdkEventRecorder) CommonKt.getEventRecorder();
        recorder.recordEvent(start("demo", fixture.store.getApiServer()));
        // The store's last report was 601 s ago; its interval is 600 s.
        app.getSharedPreferences("fin_applet_preferences", 0).edit()
                .putLong(fixture.store.getApiServer() + "_lastReportTime", System.currentTimeMillis() - 601_000).commit();
        recorder.recordEvent(start("demo", fixture.store.getApiServer()));
        awaitReports(1);
        JsonObject report = CommonKt.getGSon().fromJson(fixture.server.reports.get(0), JsonObject.class);
        assertEquals(2, report.getAsJsonObject("record").getAsJsonArray("events").size());
    }
}
