/*
 * Verifies that AppletFavoriteStateChangeReq.generateSign signs a query string of appId,
 * currentUserId, encryptedUserId, timestamp and uuid, in that key order, with the secret appended
 * last, and stores the upper-cased digest as the sign.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq;
import com.syvonix.lib.applet.utils.HashUtils;

import org.junit.Test;

/** A favourite state change is signed over its fields, its fresh timestamp, its uuid and the secret. */
public class FavoriteSignTest {

    @Test
    public void theSignCoversEveryFieldAndTheSecret() {
        AppletFavoriteStateChangeReq req = new AppletFavoriteStateChangeReq("app1", "u1", "enc1");
        // The timestamp is zeroed first, so the later non-zero check shows that generateSign sets
        // a fresh timestamp itself.
        req.setTimestamp(0L);
        req.generateSign("secret1", "MD5");
        String signed = "appId=app1&currentUserId=u1&encryptedUserId=enc1&timestamp=" + req.getTimestamp()
                + "&uuid=" + req.getUuid() + "&secret=secret1";
        assertNotEquals(0L, req.getTimestamp());
        assertEquals(HashUtils.INSTANCE.digest(signed).toUpperCase(), req.getSign());
    }
}
