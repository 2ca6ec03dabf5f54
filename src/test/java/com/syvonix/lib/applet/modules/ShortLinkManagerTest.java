/*
 * Asks ShortLinkManager for a short link through the BridgeHost fixture. Its StoreFixture server
 * answers the short-chain request and also serves the links it issues. request() turns the
 * manager's two callbacks into a list of answers and blocks on a latch until one of them runs.
 * Each test then compares that list with the single answer it expects.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.modules.short_link.ShortLinkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A short link for a URL, asked of the store (the local store stand-in) for the applet
 * opened behind the sdk-key check with the launcher's intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class ShortLinkManagerTest {
    private BridgeHost bridge;
    private StoreFixture store;

    @Before
    public void openTheApplet() throws Exception {
        bridge = new BridgeHost();
        store = bridge.fixture;
    }

    @After
    public void close() {
        bridge.close();
    }

    private List<String> request(String url) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Both callbacks count the latch down, so whichever runs ends the wait. The Kotlin
        // function types require Unit.INSTANCE as their return value.
        ShortLinkManager.getInstance().requestShortLink(url, bridge.app, link -> {
            answers.add("ok " + link);
            done.countDown();
            return kotlin.Unit.INSTANCE;
        }, error -> {
            answers.add("fail " + error);
            done.countDown();
            return kotlin.Unit.INSTANCE;
        });
        StoreFixture.await(done);
        return answers;
    }

    @Test
    public void theStoreGivesAShortLinkThatLeadsToTheURL() throws Exception {
        List<String> answers = request("https://example.org/page?id=7");
        // The first link issued by the fresh fixture is expected at /s/1 on the server's own
        // address.
        assertEquals(List.of("ok " + store.server.url() + "/s/1"), answers);
        // The request is signed with the store's secret.
        assertTrue(store.server.bodies.get("/api/v1/mop/open-api/app/short-chain/generate").contains("\"sign\""));

        HttpURLConnection link = (HttpURLConnection) new URL(store.server.url() + "/s/1").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read, showing that
        // the short link leads back to the full URL.
        link.setInstanceFollowRedirects(false);
        assertEquals(302, link.getResponseCode());
        assertEquals("https://example.org/page?id=7", link.getHeaderField("Location"));
    }

    @Test
    public void aRefusalIsAFailure() throws Exception {
        // An empty URL reaches the failure callback with the message "error" and never reaches the
        // success one.
        assertEquals(List.of("fail error"), request(""));
    }
}
