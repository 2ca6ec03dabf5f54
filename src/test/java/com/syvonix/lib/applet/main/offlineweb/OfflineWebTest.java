/*
 * Opens the offline web applet "xoffline" through the client's API manager, builds the applet
 * screen from the intent that call started, and polls until the screen's WebView has loaded a
 * page. The URL must sit under the offline origin's finofflineweb prefix and end with the
 * package's web/index.html and its query. The part between that prefix and the query must name a
 * file on disk, which ties the page to the unpacked package. The client's application is reset in
 * `finally` so later tests do not inherit it.
 */
package com.syvonix.lib.applet.main.offlineweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

/** An offline web applet of the local store, opened with the launcher's intent behind the sdk-key check: its entry page loads from its package. */
@RunWith(RobolectricTestRunner.class)
public class OfflineWebTest {

    @Test
    public void theEntryPageOfThePackageLoadsUnderItsOrigin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StoreFixture fixture = new StoreFixture()) {
            FinAppEnv.setFinAppConfig(fixture.config);
            FinAppClient.setApplication(app);
            // An anonymous handler with an empty body compiles only because every IAppletHandler
            // method has a default, so each of them keeps its default behaviour.
            FinAppClient.setAppletHandler(new IAppletHandler() {
            });
            FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "xoffline", null, null, null);
            // `startApplet` only records the start in Robolectric's shadow, so the intent is taken
            // back from there and the activity is built from it by hand.
            Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
            FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
            String url = null;
            // Ten-second budget: each pass drains the main looper, looks for a WebView anywhere
            // under the decor view and reads its last loaded URL, failing once the deadline
            // passes; the short sleep gives work off the main thread time to post back.
            long end = System.currentTimeMillis() + 10_000;
            while (url == null) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                WebView web = webViewIn(activity.getWindow().getDecorView());
                url = web == null ? null : Shadows.shadowOf(web).getLastLoadedUrl();
                assertTrue("no page loaded", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            assertTrue(url, url.startsWith("https://offline.test/finofflineweb/") && url.endsWith("/web/index.html?a=1"));
            // Cutting off the origin prefix and the query leaves an absolute path, so
            // ".../finofflineweb/x/web/index.html?a=1" gives "/x/web/index.html".
            String path = url.substring("https://offline.test/finofflineweb".length(), url.indexOf('?'));
            assertTrue(path, new File(path).isFile());
        } finally {
            FinAppClient.setApplication(null);
        }
    }
}
