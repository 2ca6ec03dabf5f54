package com.syvonix.lib.applet.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.StoreHost;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp;
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

/**
 * J48: an applet's favourite state, added and removed at the store, and the user's list; the SDK
 * manager's favourites list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletFavoriteManagerTest {
    private final AppletFavoriteManager favorites = AppletFavoriteManager.Companion.getInstance();
    private StoreFixture fixture;
    private Object result;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private FinCallback<Object> into(CountDownLatch done) {
        return new FinCallback<Object>() {
            @Override
            public void onSuccess(Object value) {
                result = "ok";
                done.countDown();
            }

            @Override
            public void onError(int code, String error) {
                result = code + " " + error;
                done.countDown();
            }

            @Override
            public void onProgress(int status, String info) {
            }
        };
    }

    private Object add(StoreHost host) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        favorites.addFavorite(host, into(done));
        StoreFixture.await(done);
        return result;
    }

    @Test
    public void anAppletIsAddedListedAndRemoved() throws Exception {
        StoreHost host = new StoreHost(StoreHost.applet(fixture.store, "demo"));
        assertEquals("ok", add(host));
        assertEquals(Boolean.TRUE, favorites.isFavorite("user1", "demo"));

        CountDownLatch listed = new CountDownLatch(1);
        FavoriteAppletListResp[] list = new FavoriteAppletListResp[1];
        favorites.getFavoriteList(host, 1, 10, resp -> {
            list[0] = resp;
            listed.countDown();
            return Unit.INSTANCE;
        }, () -> Unit.INSTANCE);
        StoreFixture.await(listed);
        assertEquals("demo", list[0].getList().get(0).getAppId());

        CountDownLatch removed = new CountDownLatch(1);
        favorites.removeFavorite(host, into(removed));
        StoreFixture.await(removed);
        assertEquals("ok", result);
        assertEquals(Boolean.FALSE, favorites.isFavorite("user1", "demo"));
    }

    @Test
    public void theStateIsFetchedFromTheStore() throws Exception {
        fixture.config.setUserId("user2");
        StoreHost host = new StoreHost(StoreHost.applet(fixture.store, "widget"));
        assertNull(favorites.isFavorite("user2", "widget"));
        favorites.fetchFavoriteState(host);
        long end = System.currentTimeMillis() + 10_000;
        while (favorites.isFavorite("user2", "widget") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Boolean.FALSE, favorites.isFavorite("user2", "widget"));
    }

    @Test
    public void onlyAReleasedAppletOfAKnownUserIsAdded() throws Exception {
        StoreHost trial = new StoreHost(StoreHost.applet(fixture.store, "demo"));
        trial.getFinAppInfo().setAppType("trial");
        assertEquals("-1 Applet not release type!", add(trial));

        fixture.config.setUserId("");
        assertEquals("-2 User id must not be empty!", add(new StoreHost(StoreHost.applet(fixture.store, "demo"))));
    }

    @Test
    public void aRefusedAddIsSentOnceMoreByCryptTypeThenReported() throws Exception {
        Object reply = add(new StoreHost(StoreHost.applet(fixture.store, "nosuch")));
        assertEquals(List.of("POST /api/v1/mop/runtime/favorite/add", "POST /api/v1/mop/runtime/favorite/add/crypt-type"),
                // Only the favourite requests: an applet screen a test before this one opened may still
                // ask the store (its loader's gray-version request) while this one runs.
                fixture.server.requests.stream().filter(r -> r.contains("/favorite/")).collect(java.util.stream.Collectors.toList()));
        assertTrue(String.valueOf(reply), String.valueOf(reply).endsWith("No such applet: nosuch"));
        assertNull(favorites.isFavorite("user1", "nosuch"));
    }

    /** The SDK manager's list of the user's favourites, a page of them, and its failure. */
    private Object listThroughTheManager() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        FinAppClient.INSTANCE.getAppletApiManager().getFavoriteApplets(RuntimeEnvironment.getApplication(),
                new FavoriteAppletListRequest(fixture.store.getApiServer(), 1, 20), new FinCallback<FavoriteAppletListResp>() {
                    @Override public void onSuccess(FavoriteAppletListResp resp) { result = resp; done.countDown(); }
                    @Override public void onError(int code, String error) { result = code + " " + error; done.countDown(); }
                    @Override public void onProgress(int status, String info) { }
                });
        StoreFixture.await(done);
        return result;
    }

    @Test
    public void theManagerListsTheUsersFavouritesAndTellsANetworkError() throws Exception {
        assertEquals("ok", add(new StoreHost(StoreHost.applet(fixture.store, "widget"))));
        FavoriteAppletListResp resp = (FavoriteAppletListResp) listThroughTheManager();
        assertEquals(1, resp.getTotal());
        assertEquals("widget", resp.getList().get(0).getAppId());

        // The store is gone: the list is asked for once more, then the network error is told.
        fixture.server.stop();
        assertEquals("12000 Network error", listThroughTheManager());
    }
}
