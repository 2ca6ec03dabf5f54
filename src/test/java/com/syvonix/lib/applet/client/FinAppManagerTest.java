/*
 * Exercises FinAppManager against the local store server set up by StoreFixture: trial applet
 * starts, the used-applet list, and downloading applets ahead of use. Results arrive through one
 * shared FinCallback that logs into calls and counts down done, so each test sets a fresh latch
 * before the call it waits on. nextStarted polls the host activity for the intent it starts.
 * fixture.server.requests records the requests the manager made, so a test can assert exactly what
 * was asked.
 */
package com.syvonix.lib.applet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.db.entity.UsedApplet;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/**
 * Behind the SDK-key check (StoreFixture's settings): a trial applet is asked for by user and opened,
 * or refused with its error page; the user's used applets, the latest used first.
 */
@RunWith(RobolectricTestRunner.class)
public class FinAppManagerTest {
    private final FinAppManager manager = FinAppClient.INSTANCE.getAppletApiManager();
    private StoreFixture fixture;
    private Activity host;
    private final List<String> calls = new ArrayList<>();
    private CountDownLatch done;
    /**
     * Each success or error is logged to calls as "success" or "code message" and counts down
     * done; progress updates are ignored.
     */
    private final FinCallback<Object> callback = new FinCallback<Object>() {
        @Override public void onSuccess(Object result) { calls.add("success"); done.countDown(); }
        @Override public void onError(int code, String error) { calls.add(code + " " + error); done.countDown(); }
        @Override public void onProgress(int status, String info) { }
    };

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /** The next screen the host starts, once the store's answer has come. */
    private Intent nextStarted() throws InterruptedException {
        // Polls the host's started intents every 10 ms for up to 10 seconds, calling
        // StoreFixture.await with an already-open latch on each round. On timeout, the error
        // message includes the calls seen so far.
        long end = System.currentTimeMillis() + 10_000;
        Intent intent;
        while ((intent = shadowOf(host).getNextStartedActivity()) == null) {
            StoreFixture.await(new CountDownLatch(0));
            Thread.sleep(10);
            if (System.currentTimeMillis() > end) throw new AssertionError("nothing started: " + calls);
        }
        return intent;
    }

    @Test
    public void aTrialAppletIsAskedForByUserAndOpened() throws Exception {
        done = new CountDownLatch(1);
        manager.startTrialApplet(host, "demo", callback);
        Intent intent = nextStarted();
        // The started intent carries the applet info as Gson JSON; here it must name "demo" with
        // the trial app type.
        FinAppInfo info = CommonKt.getGSon().fromJson(intent.getStringExtra("EXTRA_FIN_APP_INFO"), FinAppInfo.class);
        assertEquals("demo", info.getAppId());
        assertEquals("trial", info.getAppType());
        // Exactly one request was made: a POST for the applet info with appType=trial.
        assertEquals(List.of("POST /api/v1/mop/runtime/applet/info?appType=trial"), fixture.server.requests);
    }

    @Test
    public void aRefusedTrialIsToldAndOpensTheErrorPage() throws Exception {
        done = new CountDownLatch(1);
        manager.startTrialApplet(host, "nosuch", callback);
        Intent intent = nextStarted();
        // Also waits for the error callback, so calls.get(0) is filled before it is compared with
        // the page's error.
        StoreFixture.await(done);
        assertEquals(FinAppletTypeInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("nosuch", intent.getStringExtra("EXTRA_APP_ID"));
        com.syvonix.lib.applet.model.Error error = (com.syvonix.lib.applet.model.Error) intent.getSerializableExtra("error");
        // The code and message handed to the error page match those passed to onError.
        assertEquals(calls.get(0), error.getErrCode() + " " + error.getMessage());
        assertNull(intent.getStringExtra("EXTRA_FIN_APP_INFO"));
    }

    /**
     * Builds an applet with only its id, last-used time and use count set, which are the fields
     * the ordering test depends on.
     */
    private FinApplet applet(String id, long lastUsed, int used) {
        FinApplet applet = new FinApplet();
        applet.setId(id);
        applet.setTimeLastUsed(lastUsed);
        applet.setNumberUsed(used);
        return applet;
    }

    @Test
    public void theUsersUsedAppletsComeLatestFirstThenMostUsed() {
        Application app = host.getApplication();
        StoreManager stores = StoreManager.Companion.getInstance(app, true);
        stores.getUsedAppletStore().clear();
        // b was used last, at 300. a and c tie at 100, and c is used more often. d is recorded
        // under user2 and is absent from the result. This gives the order b, c, a.
        for (FinApplet applet : List.of(applet("a", 100, 1), applet("b", 300, 1), applet("c", 100, 5), applet("d", 900, 9))) {
            stores.getAppletStore().save(applet);
            stores.getUsedAppletStore().upsert(new UsedApplet(applet.getId(), 0, 0, applet.getId().equals("d") ? "user2" : "user1"));
        }
        assertEquals(List.of("b", "c", "a"), manager.getUsedApplets(app).stream().map(FinApplet::getId).collect(Collectors.toList()));

        // Removing c drops it from the used list and leaves the order of the rest unchanged.
        manager.removeUsedApplet(app, "c");
        assertEquals(List.of("b", "a"), manager.getUsedApplets(app).stream().map(FinApplet::getId).collect(Collectors.toList()));
    }

    /** Applets downloaded ahead of their starts (the store's framework first), each kept with its package; an applet the store refuses ends the run, unless it is a batch. */
    @Test
    public void appletsDownloadAheadAndARefusalEndsTheRunUnlessBatched() throws Exception {
        Application app = host.getApplication();
        // An application is set for the download and cleared again at the end of the test.
        FinAppClient.setApplication(app);
        StoreManager.Companion.getInstance(app, true).getAppletStore().clear();
        List<Object> answers = new ArrayList<>();
        FinSimpleCallback<List<String>> answer = new FinSimpleCallback<List<String>>() {
            @Override public void onSuccess(List<String> ids) { answers.add(ids); done.countDown(); }
            @Override public void onError(int code, String error) { answers.add(code); done.countDown(); }
        };
        // The same list, nosuch then demo, is downloaded twice. Without batching, the refusal of
        // nosuch ends the run with an error code. As a batch, nosuch is skipped and only demo is
        // returned.
        for (boolean batch : new boolean[]{false, true}) {
            done = new CountDownLatch(1);
            manager.downloadApplets(app, null, new ArrayList<>(List.of("nosuch", "demo")), batch, answer);
            StoreFixture.await(done);
        }
        assertTrue(answers.toString(), answers.get(0) instanceof Integer);
        assertEquals(List.of("demo"), answers.get(1));
        // demo is kept as a release applet whose package file exists on disk.
        FinApplet kept = StoreManager.Companion.getInstance(app, true).getAppletStore().getAppletByType("demo", FinAppletType.RELEASE);
        assertTrue(new File(kept.getPath()).isFile());
        FinAppClient.setApplication(null);
    }
}
