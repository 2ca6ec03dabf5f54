package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.db.entity.ReportEvent;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.page.PageStack;
import com.syvonix.lib.applet.report.EventRecorder2;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** reportEvent and reportApmMonitor from a running applet's service reach the SDK's event recorder; bad calls fail. */
@RunWith(RobolectricTestRunner.class)
public class EventReportApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;

    /** A reporter of the recorder: keeps the events of one store. */
    private static final class Reporter implements EventRecorder2.EventCallback {
        final String apiServer;
        final List<ReportEvent> handled = new CopyOnWriteArrayList<>();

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
        }

        @Override
        public void dispatch(ReportEvent event) {
        }

        @Override
        public void dispatchWithCallback(ReportEvent event, Function1<? super Boolean, Unit> callback) {
        }
    }

    @After
    public void tearDown() {
        if (fixture != null) fixture.close();
        FinAppClient.setApplication(null);
    }

    private static WebView webViewIn(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idleUntil(long end) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() < end);
        Thread.sleep(10);
    }

    @Test
    public void aCustomEventAndAScriptErrorOfTheServiceAreRecordedForTheStore() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        Reporter reporter = new Reporter(fixture.store.getApiServer());
        CommonKt.getEventRecorder().insert(reporter);
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        AppHost host = (AppHost) Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get().getHost();
        long end = System.currentTimeMillis() + 20_000;
        while (!host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState")) {
            idleUntil(end);
        }
        // The JS side's part, played at the bridges: the service starts, the first page's DOM is ready.
        String appJson = new String(Files.readAllBytes(Paths.get(getClass()
                .getResource("/applet-store/applets/demo/package/app-config.json").toURI())));
        JsInterface service = (JsInterface) Shadows.shadowOf(webViewIn(host.getAppletHome().getAppService()))
                .getJavascriptInterface("JsInterface");
        service.publishHandler("custom_event_serviceStart", appJson, "[]");
        while (!(host.getPageContainer() instanceof PageStack) || ((PageStack) host.getPageContainer()).getCurrentPage() == null) {
            idleUntil(end);
        }
        PageStack pages = (PageStack) host.getPageContainer();
        ((JsInterface) Shadows.shadowOf(webViewIn(pages.getCurrentPage().getPageWebView())).getJavascriptInterface("JsInterface"))
                .publishHandler("custom_event_DOMReady", "{}", "[]");

        service.invokeHandler("reportEvent", "{\"eventId\":\"buy\",\"data\":{\"n\":1}}", 7);
        while (reporter.handled.stream().noneMatch(e -> e.getType().equals("custom_event"))) {
            idleUntil(end);
        }
        ReportEvent custom = reporter.handled.stream().filter(e -> e.getType().equals("custom_event")).findFirst().get();
        assertTrue(custom.getPayload(), custom.getPayload().contains("\"event_name\":\"buy\"") && custom.getPayload().contains("\"n\":1"));

        service.invokeHandler("reportApmMonitor", "{\"eventType\":\"ErrorType\",\"eventName\":\"TypeError\",\"payload\":{\"line\":3}}", 8);
        while (reporter.handled.stream().noneMatch(e -> e.getType().equals("js_error"))) {
            idleUntil(end);
        }
        ReportEvent error = reporter.handled.stream().filter(e -> e.getType().equals("js_error")).findFirst().get();
        assertTrue(error.getPayload(), error.getPayload().contains("\"line\":3") && error.getPayload().contains("\"net_name\""));
    }

    @Test
    public void callsWithoutAnEventFail() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        assertEquals("reportEvent:fail", host.call("reportEvent", "{}").getString("errMsg"));
        assertEquals("reportApmMonitor:fail", host.call("reportApmMonitor", "{\"eventType\":\"ErrorType\"}").getString("errMsg"));
        assertEquals("reportInternalEvent:fail", host.call("reportInternalEvent", "{\"x\":1}").getString("errMsg"));
    }
}
