package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.short_link.ShortLinkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * J48: a short link for a URL, asked of the store (the local store stand-in) for the applet
 * opened behind the sdk-key check with the launcher's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortLinkManagerTest {
    private StoreFixture store;
    private RecordingHost host;

    @Before
    public void openTheApplet() throws Exception {
        store = new StoreFixture();
        FinAppEnv.setFinAppConfig(store.config);
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType("release");
        info.setFinStoreConfig(store.store);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "demo")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        host = new RecordingHost(Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get(), info);
    }

    @After
    public void close() {
        store.close();
    }

    private List<String> request(String url) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        ShortLinkManager.getInstance().requestShortLink(url, host, link -> {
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
        assertEquals(List.of("ok " + store.server.url() + "/s/1"), answers);
        // The request is signed with the store's secret.
        assertTrue(store.server.bodies.get("/api/v1/mop/open-api/app/short-chain/generate").contains("\"sign\""));

        HttpURLConnection link = (HttpURLConnection) new URL(store.server.url() + "/s/1").openConnection();
        link.setInstanceFollowRedirects(false);
        assertEquals(302, link.getResponseCode());
        assertEquals("https://example.org/page?id=7", link.getHeaderField("Location"));
    }

    @Test
    public void aRefusalIsAFailure() throws Exception {
        assertEquals(List.of("fail error"), request(""));
    }
}
