/*
 * Checks the list of gray-release configs that GrayVersionManager builds for an applet: device
 * entries once putDeviceInfo has run, with the host's own configs placed last. Those come from the
 * gray version handler or, when none is set, from the applet handler. The first test then passes
 * the list through AppletInfoLoader to a StoreFixture server and inspects the body of the gray
 * request. tearDown clears the gray handler and the application on FinAppClient, so the second
 * test starts with no gray handler.
 */
package com.syvonix.lib.applet.gray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.appletinfo.AppletInfoLoader;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.gray.manager.GrayVersionManager;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.sdk.api.AppletGrayVersionHandler;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kotlin.Unit;

/** The gray-release configs the store's rollout rules read. */
@RunWith(RobolectricTestRunner.class)
public class GrayVersionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        FinAppClient.setGrayVersionHandler(null);
        FinAppClient.setApplication(null);
    }

    /**
     * Reduces configs to their keys in order, so both membership and position can be checked.
     */
    private static List<String> keys(List<GrayAppletVersionConfig> configs) {
        return configs.stream().map(GrayAppletVersionConfig::getKey).collect(Collectors.toList());
    }

    @Test
    public void theDevicesAndTheHostsConfigsReachTheStore() throws Exception {
        FinAppClient.setApplication(app);
        FinAppClient.setGrayVersionHandler(new AppletGrayVersionHandler() {
            @Override
            public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs(String appId) {
                return List.of(new GrayAppletVersionConfig("xUserId", "user1"));
            }
        });
        // Must run before the configs are read, or the phone model, system and runtime version
        // keys would not be in the list.
        GrayVersionManager.INSTANCE.putDeviceInfo();
        List<GrayAppletVersionConfig> configs = GrayVersionManager.INSTANCE.getGrayVersionConfigs("demo");
        assertTrue(keys(configs).containsAll(List.of("phoneModels", "aSysVer", "aRunTimeVer")));
        // The host's config comes after the device entries.
        assertEquals("xUserId", keys(configs).get(configs.size() - 1));

        try (StoreFixture fixture = new StoreFixture()) {
            // With user id encryption on, the raw value "user1" from the host's config must not
            // appear in the request body.
            fixture.store.setEncryptUserId(true);
            CountDownLatch done = new CountDownLatch(1);
            // Both the success and the error callback release the latch, so the test goes on
            // whatever the load's outcome; only the request the server recorded matters, and each
            // lambda returns Unit because the callbacks are Kotlin functions.
            new AppletInfoLoader(app, fixture.config, fixture.store).fetchAppletInfo(0, false, true, false,
                    "demo", "trial", null, null, configs, null, null,
                    a -> { done.countDown(); return Unit.INSTANCE; },
                    e -> { done.countDown(); return Unit.INSTANCE; });
            StoreFixture.await(done);
            // The server stores the last body received for each path; this is the gray request's.
            String body = fixture.server.bodies.get("/api/v1/mop/runtime/applet/gray");
            assertTrue(body.contains("\"aRunTimeVer\""));
            // The user goes to the store encrypted only.
            assertTrue(body.contains("\"encryptedUserId\""));
            assertFalse(body.contains("user1"));
        }
    }

    @Test
    public void withoutAGrayHandlerTheAppletHandlerIsAsked() {
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
            @Override
            public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs(String appId) {
                // The value is derived from the appId, so "demo" gives "demo-beta", which shows
                // the manager passes the applet's id to the handler.
                return List.of(new GrayAppletVersionConfig("channel", appId + "-beta"));
            }
        });
        List<GrayAppletVersionConfig> configs = GrayVersionManager.INSTANCE.getGrayVersionConfigs("demo");
        assertEquals("demo-beta", configs.get(configs.size() - 1).getValue());
    }
}
