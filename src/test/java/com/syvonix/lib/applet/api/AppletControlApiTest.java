/*
 * Drives the applet-control APIs through a fresh BridgeHost for each test. Each test checks the
 * errMsg answers and the side effects the shadows record: intents started from the applet screen
 * or from the application, the screen finishing, and what the host app's handler receives. Calls
 * go through call, await or answer, so a call's id is its place among that test's calls, counting
 * from 1. Tests that open a second applet pass host.fixture to it, so both screens share one store
 * and mock server and only the first host closes it.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.graphics.Bitmap;
import android.os.Looper;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** sms, restart, store config, supervise info, the local address, other applets and sharing, called by a launched applet's service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AppletControlApiTest {
    /**
     * A new host is opened before each test and closed after it, so no applet screen or store
     * outlives its test.
     */
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void sendSmsOpensTheComposer() throws Exception {
        // The answer is synchronous, and the composer intent is read afterwards from the screen's
        // shadow, which holds started activities until they are taken.
        JSONObject answer = host.call("sendSms", "{\"phoneNumber\":\"10086\",\"content\":\"hi\"}");
        assertEquals("sendSms:ok", answer.getString("errMsg"));
        Intent intent = Shadows.shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:10086", intent.getDataString());
        assertEquals("hi", intent.getStringExtra("sms_body"));
    }

    @Test
    public void restartNeedsAPathAndPassesPageAndQuery() throws Exception {
        // Without a path the call fails before anything starts, so the next started activity stays
        // null.
        assertEquals("restartMiniProgram:fail fail invalid path", host.call("restartMiniProgram", "{}").getString("errMsg"));
        assertNull(Shadows.shadowOf(host.getActivity()).getNextStartedActivity());
        // The path is split at its '?': "pages/a?x=1&y=2" gives the page "pages/a" and the launch
        // params "x=1&y=2", carried as Gson JSON in the restarted intent's EXTRA_FIN_APP_INFO
        // extra.
        assertEquals("restartMiniProgram:ok", host.call("restartMiniProgram", "{\"path\":\"pages/a?x=1&y=2\"}").getString("errMsg"));
        // the screen starts afresh on the page, with the query
        Intent again = Shadows.shadowOf(host.getActivity()).getNextStartedActivity();
        FinAppInfo info = CommonKt.getGSon().fromJson(again.getStringExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO), FinAppInfo.class);
        assertEquals("pages/a", info.getStartParams().getPageURL());
        assertEquals("x=1&y=2", info.getStartParams().getLaunchParams());
        // The old screen is already finishing once the restart intent is out.
        assertTrue(host.getActivity().isFinishing());
    }

    @Test
    public void finstoreConfigIsTheAppletsStore() throws Exception {
        // The applet comes from the fixture's local store, so apiServer is the mock server's URL.
        JSONObject answer = host.call("getFinstoreConfig", "{}");
        assertEquals("local", answer.getString("storeName"));
        assertEquals(host.fixture.server.url(), answer.getString("apiServer"));
    }

    @Test
    public void superviseInfoNamesTheHostApp() throws Exception {
        // pid is expected to be the host app's package name, read here from the applet activity.
        JSONObject answer = host.call("getSuperviseInfo", "{}");
        assertEquals("getSuperviseInfo:ok", answer.getString("errMsg"));
        assertEquals(host.getActivity().getPackageName(), answer.getString("pid"));
    }

    @Test
    public void localIpAddressComesFromTheWifiConnection() throws Exception {
        // Only the shape of the addresses is checked, four dot-separated numbers, because their
        // values depend on the environment.
        JSONObject answer = host.call("getLocalIPAddress", "{}");
        assertEquals("getLocalIPAddress:ok", answer.getString("errMsg"));
        assertTrue(answer.getString("localip").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(answer.getString("netmask").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void aNameNoHandlerHoldsFails() throws Exception {
        assertEquals("noSuchApi:fail not supported", host.call("noSuchApi", "{}").getString("errMsg"));
    }

    @Test
    public void navigateToMiniProgramOpensTheOtherAppletThroughTheSdkStart() throws Exception {
        // A call naming the applet's own id, "demo", is refused at once, and a call with a path
        // but no appId fails on the id.
        assertEquals("can not navigate to  myself",
                host.call("navigateToMiniProgram", "{\"appId\":\"demo\"}").getString("errMsg"));
        assertEquals("invalid appId", host.call("navigateToMiniProgram", "{\"path\":\"a\"}").getString("errMsg"));

        // A valid call gives no immediate answer. The other applet's screen is started from the
        // application rather than the current activity, so it is read from the application's
        // shadow.
        assertNull(host.call("navigateToMiniProgram", "{\"appId\":\"xsingle\",\"path\":\"pages/index?x=1\",\"extraData\":{\"k\":1}}"));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FinAppInfo info = CommonKt.getGSon().fromJson(started.getStringExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO), FinAppInfo.class);
        assertEquals("xsingle", info.getAppId());
        assertEquals("demo", info.getFromAppId());
        assertEquals("pages/index", info.getStartParams().getPageURL());
        assertEquals("x=1", info.getStartParams().getLaunchParams());
        // The opener is recorded as fromAppId, and extraData travels inside the start params'
        // referrerInfo.
        assertEquals(1, info.getStartParams().getReferrerInfo().getAsJsonObject("extraData").get("k").getAsInt());
        // Answered once the other applet has loaded: its service started, its first page's DOM ready.
        try (BridgeHost other = new BridgeHost(host.fixture, started)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals("navigateToMiniProgram:ok", new JSONObject(host.answer(3)).getString("errMsg"));
        }
    }

    @Test
    public void navigateBackNeedsTheOpenerAndExitClosesTheApplet() throws Exception {
        // This applet was opened directly, not by another applet, so navigating back is refused.
        assertEquals("not MiniProgram can navigate back", host.call("navigateBackMiniProgram", "{}").getString("errMsg"));
        assertEquals("exitMiniProgram:ok", host.call("exitMiniProgram", "{}").getString("errMsg"));
        assertFalse(host.getActivity().isFinishing());
        // exit answers at once, but the screen only finishes after a delay; 600 ms of main-looper
        // time lets that delayed finish run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertTrue(host.getActivity().isFinishing());

        // opened by another applet (the SDK's start with the opener, as that applet's navigation asks it), it goes back once
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(RuntimeEnvironment.getApplication(), null, "demo", null, null, null, "widget");
        // The screen that start produced is opened on the shared fixture; only its first navigate
        // back succeeds and finishes it, and the next is refused.
        try (BridgeHost opened = new BridgeHost(host.fixture, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())) {
            assertEquals("navigateBackMiniProgram:ok", opened.call("navigateBackMiniProgram", "{\"extraData\":{}}").getString("errMsg"));
            assertTrue(opened.getActivity().isFinishing());
            assertEquals("not MiniProgram can navigate back", opened.call("navigateBackMiniProgram", "{}").getString("errMsg"));
        }
    }

    @Test
    public void startRemoteDebugMiniProgramOpensTheAppletOfTheCode() throws Exception {
        // Without a qrCode the call fails.
        assertEquals("startRemoteDebugMiniProgram:fail", host.call("startRemoteDebugMiniProgram", "{}").getString("errMsg"));
        // The screen is resumed, so the code's applet opens at once (through the main process); no answer comes.
        assertNull(host.call("startRemoteDebugMiniProgram", "{\"qrCode\":\"" + host.fixture.server.url() + "/qr?appId=widget&path=pages/a\"}"));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FinAppInfo info = CommonKt.getGSon().fromJson(started.getStringExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO), FinAppInfo.class);
        assertEquals("widget", info.getAppId());
        assertEquals("pages/a", info.getStartParams().getPageURL());
    }

    @Test
    public void shareAppMessageHandsTheShareToTheHostAppsHandler() throws Exception {
        // Set after opening, because opening installs an empty handler. Each message is recorded
        // and completed with onSuccess(null), which the bridge answers as ok.
        List<String> shared = new ArrayList<>();
        FinAppClient.setAppletHandler(new IAppletHandler() {
            @Override
            public void shareAppMessage(String message, Bitmap page, IAppletHandler.IAppletCallback callback) {
                shared.add(message);
                callback.onSuccess(null);
            }
        });
        // An empty call fails, and isCheck true answers "cancel" without sharing.
        assertEquals("shareAppMessage:fail", host.call("shareAppMessage", "{}").getString("errMsg"));
        assertEquals("cancel", host.call("shareAppMessage", "{\"isCheck\":true}").getString("errMsg"));

        // await is used because the answer comes after the handler's callback rather than straight
        // from the call.
        assertEquals("shareAppMessage:ok", host.await("shareAppMessage",
                "{\"path\":\"pages/a.html?x=1\",\"title\":\"Hi\",\"imageUrl\":\"https://example.com/a.png\"}").getString("errMsg"));
        JSONObject share = new JSONObject(shared.get(0));
        assertEquals("demo", share.getString("appId"));
        assertEquals("Hi", share.getJSONObject("params").getString("title"));
        // The link drops ".html" from the path and URL-encodes the query: "pages/a.html?x=1"
        // becomes path=pages/a&query=x%3D1.
        assertTrue(share.getString("appLink").endsWith("://applet/appid/demo?path=pages/a&query=x%3D1&scene=1007&shareDepth=1"));
    }
}
