/*
 * Opens a BridgeHost before each test and closes it after; the host runs a launched applet whose
 * favourite state the tests drive. Adds go through the AppletFavoriteManager singleton, with a
 * callback that writes "ok" or "code message" into the shared result field and releases a latch
 * the test waits on before it reads result. Listing and deleting go through the applet's JS APIs
 * via host.await, and after each step the manager's cached isFavorite state is read as TRUE,
 * FALSE, or null when nothing is known.
 */
package com.syvonix.lib.applet.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp;
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/**
 * A launched applet's favourite state, added (the more menu's call) and removed at the store,
 * and the user's list, through the applet's own APIs; the SDK manager's favourites list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AppletFavoriteManagerTest {
    /**
     * The singleton keeps its cached states across tests, which is why the fetch test switches to
     * "user2", a user no earlier test has added for, so the state can start as null.
     */
    private final AppletFavoriteManager favorites = AppletFavoriteManager.Companion.getInstance();
    private BridgeHost host;
    /**
     * Written by the callbacks, possibly on another thread, and read only after the latch has been
     * released; the latch's countDown and await order the write before the read.
     */
    private Object result;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Both outcomes release the latch, so a failure never leaves the waiting test blocked;
     * progress reports are ignored.
     */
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

    /**
     * Gives back the shared result, so it holds "ok" on success or "code message" on refusal, as
     * the assertions below compare.
     */
    private Object add(Host applet) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        favorites.addFavorite(applet, into(done));
        StoreFixture.await(done);
        return result;
    }

    @Test
    public void anAppletIsAddedListedAndRemoved() throws Exception {
        assertEquals("ok", add(host.app));
        assertEquals(Boolean.TRUE, favorites.isFavorite("user1", "demo"));

        // The list reply's errMsg is the API name followed by ":ok", and the added applet is the
        // first entry in data.list.
        JSONObject list = host.await("favoriteAppletGetList", "{\"pageNo\":1,\"pageSize\":10}");
        assertEquals("favoriteAppletGetList:ok", list.getString("errMsg"));
        assertEquals("demo", list.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("appId"));

        assertEquals("favoriteAppletDelete:ok", host.await("favoriteAppletDelete", "{\"appId\":\"demo\"}").getString("errMsg"));
        // After the delete the cached state is FALSE, not null: the manager records the removal
        // rather than forgetting the applet.
        assertEquals(Boolean.FALSE, favorites.isFavorite("user1", "demo"));
    }

    @Test
    public void theStateIsFetchedFromTheStore() throws Exception {
        host.fixture.config.setUserId("user2");
        assertNull(favorites.isFavorite("user2", "demo"));
        // The fetch has no callback, so the test polls every 10 ms for up to 10 seconds until the
        // cached state is no longer null; the store answers FALSE because user2 never added the
        // applet.
        favorites.fetchFavoriteState(host.app);
        long end = System.currentTimeMillis() + 10_000;
        while (favorites.isFavorite("user2", "demo") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Boolean.FALSE, favorites.isFavorite("user2", "demo"));
    }

    @Test
    public void onlyAReleasedAppletOfAKnownUserIsAdded() throws Exception {
        // A trial applet is refused with -1; the type is then set back to release, so the empty
        // user id is the only thing that fails the second add, with -2.
        host.app.getFinAppInfo().setAppType("trial");
        assertEquals("-1 Applet not release type!", add(host.app));

        host.app.getFinAppInfo().setAppType("release");
        host.fixture.config.setUserId("");
        assertEquals("-2 User id must not be empty!", add(host.app));
    }

    @Test
    public void aRefusedAddIsSentOnceMoreByCryptTypeThenReported() throws Exception {
        // The store does not know this id, so it refuses the add; the filter keeps only
        // favourite-add requests, and the exact list shows one plain request, one retry on the
        // crypt-type path, and no third attempt.
        host.app.getFinAppInfo().setAppId("nosuch");
        Object reply = add(host.app);
        assertEquals(List.of("POST /api/v1/mop/runtime/favorite/add", "POST /api/v1/mop/runtime/favorite/add/crypt-type"),
                host.fixture.server.requests.stream().filter(r -> r.contains("/favorite/add")).collect(Collectors.toList()));
        // Only the end of the message is checked; the code in front of it is not pinned down here.
        assertTrue(String.valueOf(reply), String.valueOf(reply).endsWith("No such applet: nosuch"));
        // A refused add leaves no cached state for the applet.
        assertNull(favorites.isFavorite("user1", "nosuch"));
    }

    /** The SDK manager's list of the user's favourites, a page of them, and its failure. */
    private Object listThroughTheManager() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The request names the store's API server and asks for page 1 with 20 items; on success
        // the response object itself is stored in result, so the caller casts it.
        FinAppClient.INSTANCE.getAppletApiManager().getFavoriteApplets(RuntimeEnvironment.getApplication(),
                new FavoriteAppletListRequest(host.fixture.store.getApiServer(), 1, 20), new FinCallback<FavoriteAppletListResp>() {
                    @Override public void onSuccess(FavoriteAppletListResp resp) { result = resp; done.countDown(); }
                    @Override public void onError(int code, String error) { result = code + " " + error; done.countDown(); }
                    @Override public void onProgress(int status, String info) { }
                });
        StoreFixture.await(done);
        return result;
    }

    @Test
    public void theManagerListsTheUsersFavouritesAndTellsANetworkError() throws Exception {
        assertEquals("ok", add(host.app));
        FavoriteAppletListResp resp = (FavoriteAppletListResp) listThroughTheManager();
        assertEquals(1, resp.getTotal());
        assertEquals("demo", resp.getList().get(0).getAppId());

        // The store is gone: the list is asked for once more, then the network error is told.
        host.fixture.server.stop();
        // With the server stopped, the manager reports code 12000 through onError instead of a
        // response.
        assertEquals("12000 Network error", listThroughTheManager());
    }
}
