package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.utils.SdkUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's SM4 key from the local store, kept until it expires, and SM4 encryption. */
@RunWith(RobolectricTestRunner.class)
public class CryptoKeyApiTest {

    private static long keyRequests(StoreFixture fixture) {
        return fixture.server.requests.stream().filter(r -> r.contains("runtime/user/crypto-key")).count();
    }

    @Test
    public void theKeyIsFetchedOnceAndAgainWhenExpired() throws Exception {
        try (StoreFixture fixture = new StoreFixture()) {
            LegacyBridgeHost host = new LegacyBridgeHost(fixture.store);
            FinAppEnv.setFinAppConfig(fixture.config);
            fixture.server.cryptoKeyLifeMillis = 1;
            JSONObject first = host.await("getLatestUserKey", "{}");
            assertEquals(first.toString(), "getLatestUserKey:ok", first.getString("errMsg"));
            assertEquals(1, first.getInt("version"));
            Thread.sleep(5);
            fixture.server.cryptoKeyLifeMillis = 3_600_000;
            JSONObject next = host.await("getLatestUserKey", "{}");
            assertEquals(2, next.getInt("version"));
            assertNotEquals(first.getString("encryptKey"), next.getString("encryptKey"));
            assertEquals(next.getString("encryptKey"), host.await("getLatestUserKey", "{}").getString("encryptKey"));
            assertEquals(2, keyRequests(fixture));
        }
    }

    @Test
    public void plainTextIsEncryptedBySm4() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        JSONObject answer = host.call("sm4Encrypt", "{\"plainText\":\"secret\"}");
        assertEquals("sm4Encrypt:ok", answer.getString("errMsg"));
        assertEquals("secret", SdkUtils.getInstance().decodeContentBySM(answer.getString("result")));
        assertEquals("plainText is empty", host.call("sm4Encrypt", "{}").getString("errMsg"));
    }
}
