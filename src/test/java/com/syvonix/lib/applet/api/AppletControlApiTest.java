package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.utils.ActivityUtils;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** sms, restart, store config, supervise info and the local address, called through the service layer. */
@RunWith(RobolectricTestRunner.class)
public class AppletControlApiTest {

    @Test
    public void sendSmsOpensTheComposer() throws Exception {
        BridgeHost host = new BridgeHost(null);
        JSONObject answer = host.call("sendSms", "{\"phoneNumber\":\"10086\",\"content\":\"hi\"}");
        assertEquals("sendSms:ok", answer.getString("errMsg"));
        Intent intent = Shadows.shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:10086", intent.getDataString());
        assertEquals("hi", intent.getStringExtra("sms_body"));
    }

    @Test
    public void restartNeedsAPathAndPassesPageAndQuery() throws Exception {
        BridgeHost host = new BridgeHost(null);
        assertEquals("restartMiniProgram:fail fail invalid path", host.call("restartMiniProgram", "{}").getString("errMsg"));
        assertTrue(host.restarts.isEmpty());
        assertEquals("restartMiniProgram:ok", host.call("restartMiniProgram", "{\"path\":\"pages/a?x=1&y=2\"}").getString("errMsg"));
        assertEquals("pages/a?x=1&y=2", host.restarts.get(0));
    }

    @Test
    public void finstoreConfigIsTheAppletsStore() throws Exception {
        assertEquals("getFinstoreConfig:fail", new BridgeHost(null).call("getFinstoreConfig", "{}").getString("errMsg"));
        FinStoreConfig store = new FinStoreConfig();
        store.setStoreName("local");
        store.setApiServer("http://127.0.0.1:1");
        JSONObject answer = new BridgeHost(store).call("getFinstoreConfig", "{}");
        assertEquals("local", answer.getString("storeName"));
        assertEquals("http://127.0.0.1:1", answer.getString("apiServer"));
    }

    @Test
    public void superviseInfoNamesTheHostApp() throws Exception {
        BridgeHost host = new BridgeHost(null);
        JSONObject answer = host.call("getSuperviseInfo", "{}");
        assertEquals("getSuperviseInfo:ok", answer.getString("errMsg"));
        assertEquals(host.getActivity().getPackageName(), answer.getString("pid"));
    }

    @Test
    public void localIpAddressComesFromTheWifiConnection() throws Exception {
        JSONObject answer = new BridgeHost(null).call("getLocalIPAddress", "{}");
        assertEquals("getLocalIPAddress:ok", answer.getString("errMsg"));
        assertTrue(answer.getString("localip").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(answer.getString("netmask").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void aNameNoHandlerHoldsFails() throws Exception {
        assertEquals("noSuchApi:fail not supported", new BridgeHost(null).call("noSuchApi", "{}").getString("errMsg"));
    }

    /** The JS bridge of the web view in a view. */
    private static JsInterface bridgeIn(android.view.View view) {
        if (view instanceof WebView) return (JsInterface) Shadows.shadowOf((WebView) view).getJavascriptInterface("JsInterface");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                JsInterface found = bridgeIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void navigateToMiniProgramOpensTheOtherAppletThroughTheSdkStart() throws Exception {
        try (StoreFixture fixture = new StoreFixture()) {
            BridgeHost host = new BridgeHost(fixture.store);
            assertEquals("can not navigate to  myself",
                    host.call("navigateToMiniProgram", "{\"appId\":\"demo\"}").getString("errMsg"));
            assertEquals("invalid appId", host.call("navigateToMiniProgram", "{\"path\":\"a\"}").getString("errMsg"));

            assertNull(host.call("navigateToMiniProgram", "{\"appId\":\"xsingle\",\"path\":\"pages/index?x=1\",\"extraData\":{\"k\":1}}"));
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            FinAppInfo info = CommonKt.getGSon().fromJson(started.getStringExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO), FinAppInfo.class);
            assertEquals("xsingle", info.getAppId());
            assertEquals("demo", info.getFromAppId());
            assertEquals("pages/index", info.getStartParams().getPageURL());
            assertEquals("x=1", info.getStartParams().getLaunchParams());
            assertEquals(1, info.getStartParams().getReferrerInfo().getAsJsonObject("extraData").get("k").getAsInt());
            // Answered once the other applet has loaded: its service started, its first page's DOM ready.
            FinAppClient.setApplication(RuntimeEnvironment.getApplication());
            FinAppClient.setAppletHandler(new IAppletHandler() {
            });
            AppHost other = (AppHost) Robolectric.buildActivity(FinAppHomeActivity.class, started).setup().get().getHost();
            File appJson = new File(ActivityUtils.getFrameworkDir(other.getActivity(), "local", "1.0.0", "xsingle"), "app-config.json");
            long end = System.currentTimeMillis() + 10_000;
            while (other.getCurrentPage() == null) {
                if (appJson.exists() && other.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState")) {
                    bridgeIn(other.getAppletHome().getAppService()).publishHandler("custom_event_serviceStart",
                            new String(Files.readAllBytes(appJson.toPath())), "[]");
                }
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            assertNull(host.answer("cb3"));
            bridgeIn(other.getCurrentPage().getPageCore()).publishHandler("custom_event_DOMReady", "{}", "[]");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals("navigateToMiniProgram:ok", new JSONObject(host.answer("cb3")).getString("errMsg"));
            FinAppClient.setApplication(null);
        }
    }

    @Test
    public void navigateBackNeedsTheOpenerAndExitClosesTheApplet() throws Exception {
        try (StoreFixture fixture = new StoreFixture()) {
            BridgeHost opener = new BridgeHost(fixture.store);
            opener.call("navigateToMiniProgram", "{\"appId\":\"widget\"}");
            Activity widget = Robolectric.buildActivity(FinAppHomeActivity.class,
                    Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            BridgeHost host = new BridgeHost(fixture.store);
            assertEquals("not MiniProgram can navigate back",
                    host.call("navigateBackMiniProgram", "{}").getString("errMsg"));
            host.getFinAppInfo().setAppId("widget");
            host.getFinAppInfo().setFromAppId("demo");
            assertEquals("navigateBackMiniProgram:ok", host.call("navigateBackMiniProgram", "{\"extraData\":{}}").getString("errMsg"));
            assertTrue(widget.isFinishing());
            assertEquals("not MiniProgram can navigate back",
                    host.call("navigateBackMiniProgram", "{}").getString("errMsg"));

            host.getFinAppInfo().setAppId("demo");
            assertEquals("exitMiniProgram:ok", host.call("exitMiniProgram", "{}").getString("errMsg"));
            assertFalse(host.getActivity().isFinishing());
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            assertTrue(host.getActivity().isFinishing());
        }
    }

    @Test
    public void startRemoteDebugMiniProgramOpensTheAppletOfTheCode() throws Exception {
        try (StoreFixture fixture = new StoreFixture()) {
            BridgeHost host = new BridgeHost(fixture.store);
            assertEquals("startRemoteDebugMiniProgram:fail", host.call("startRemoteDebugMiniProgram", "{}").getString("errMsg"));
            // The screen is resumed, so the code's applet opens at once (through the main process); no answer comes.
            assertNull(host.call("startRemoteDebugMiniProgram", "{\"qrCode\":\"" + fixture.server.url() + "/qr?appId=widget&path=pages/a\"}"));
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            FinAppInfo info = CommonKt.getGSon().fromJson(started.getStringExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO), FinAppInfo.class);
            assertEquals("widget", info.getAppId());
            assertEquals("pages/a", info.getStartParams().getPageURL());
        }
    }

    @Test
    public void shareAppMessageHandsTheShareToTheHostAppsHandler() throws Exception {
        List<String> shared = new ArrayList<>();
        FinAppClient.setAppletHandler(new IAppletHandler() {
            @Override
            public void shareAppMessage(String message, Bitmap page, IAppletHandler.IAppletCallback callback) {
                shared.add(message);
                callback.onSuccess(null);
            }
        });
        try (StoreFixture fixture = new StoreFixture()) {
        BridgeHost host = new BridgeHost(fixture.store);
        assertEquals("shareAppMessage:fail", host.call("shareAppMessage", "{}").getString("errMsg"));
        assertEquals("cancel", host.call("shareAppMessage", "{\"isCheck\":true}").getString("errMsg"));

        assertEquals("shareAppMessage:ok", host.call("shareAppMessage",
                "{\"path\":\"pages/a.html?x=1\",\"title\":\"Hi\",\"imageUrl\":\"https://example.com/a.png\"}").getString("errMsg"));
        JSONObject share = new JSONObject(shared.get(0));
        assertEquals("demo", share.getString("appId"));
        assertEquals("Hi", share.getJSONObject("params").getString("title"));
        assertTrue(share.getString("appLink").endsWith("://applet/appid/demo?path=pages/a&query=x%3D1&scene=1007&shareDepth=1"));
        }
    }
}
