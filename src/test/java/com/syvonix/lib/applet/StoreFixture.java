package com.syvonix.lib.applet;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.network.ApiClientManager;

import org.robolectric.Shadows;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import appletstore.AppletStoreServer;

/** The local store with the test applets, and the SDK's settings pointed at it. */
public final class StoreFixture implements AutoCloseable {
    public final AppletStoreServer server;
    public final FinStoreConfig store = new FinStoreConfig();
    public final FinAppConfig config = new FinAppConfig();

    public StoreFixture() throws Exception {
        this("1.0.0");
    }

    /** A store whose framework has the given version ("" for a store that names none). */
    public StoreFixture(String frameworkVersion) throws Exception {
        File root = new File(StoreFixture.class.getResource("/applet-store").toURI());
        server = AppletStoreServer.start(new File(root, "applets"), new File(root, "framework"), frameworkVersion);
        store.setApiServer(server.url());
        store.setSdkKey("test-key");
        store.setSdkSecret("test-secret");
        store.setStoreName("local");
        config.setFinStoreConfigs(List.of(store));
        config.setUserId("user1");
        FinAppClient.setFinAppConfig(config);
        ApiClientManager.INSTANCE.reset();
    }

    /** Waits for the latch, running what the store's replies post to the main thread. */
    public static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!latch.await(10, TimeUnit.MILLISECONDS)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Override
    public void close() {
        server.stop();
        ApiClientManager.INSTANCE.reset();
        FinAppClient.setFinAppConfig(null);
    }
}
