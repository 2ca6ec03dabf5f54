/*
 * Checks getLatestUserKey against the fixture server. A very short key life forces a second fetch,
 * and a long one lets the fetched key be reused. keyRequests counts the server hits. sm4Encrypt
 * output is checked by decoding it with SdkUtils.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.utils.SdkUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A launched applet's user SM4 key from its store, kept until it expires, and SM4 encryption. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class CryptoKeyApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Counts the recorded server requests whose text contains the crypto-key path; each key fetch
     * adds one.
     */
    private long keyRequests() {
        return host.fixture.server.requests.stream().filter(r -> r.contains("runtime/user/crypto-key")).count();
    }

    @Test
    public void theKeyIsFetchedOnceAndAgainWhenExpired() throws Exception {
        // A 1 ms life makes the first key stale before the next call; the 5 ms sleep below makes
        // sure of it.
        host.fixture.server.cryptoKeyLifeMillis = 1;
        JSONObject first = host.await("getLatestUserKey", "{}");
        assertEquals(first.toString(), "getLatestUserKey:ok", first.getString("errMsg"));
        assertEquals(1, first.getInt("version"));
        Thread.sleep(5);
        // The refetched key gets an hour's life, so the third call must reuse it: versions 1 then
        // 2, and two requests in all.
        host.fixture.server.cryptoKeyLifeMillis = 3_600_000;
        JSONObject next = host.await("getLatestUserKey", "{}");
        assertEquals(2, next.getInt("version"));
        assertNotEquals(first.getString("encryptKey"), next.getString("encryptKey"));
        assertEquals(next.getString("encryptKey"), host.await("getLatestUserKey", "{}").getString("encryptKey"));
        assertEquals(2, keyRequests());
    }

    @Test
    public void plainTextIsEncryptedBySm4() throws Exception {
        JSONObject answer = host.call("sm4Encrypt", "{\"plainText\":\"secret\"}");
        assertEquals("sm4Encrypt:ok", answer.getString("errMsg"));
        assertEquals("secret", SdkUtils.getInstance().decodeContentBySM(answer.getString("result")));
        // A missing plainText fails with a bare message that has no api-name prefix.
        assertEquals("plainText is empty", host.call("sm4Encrypt", "{}").getString("errMsg"));
    }
}
