/*
 * Calls the face plugin's startFace through the app harness against a local liveness server.
 * Before each test the face SDK's state is reset and a fresh server is started, and after it the
 * server is stopped. Without biz_token the call answers fail and no request reaches the server.
 * With a token and the server's host, exactly one request goes out, to the licence path with
 * language zh, and the answer is fail with INVALID_BUNDLE_ID.
 */
package com.obsavel.plugin.yy_face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsavel.app.AppHarness;
import com.renlarel.face_sdk.SdkReset;

import livenessserver.LivenessServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The yy_face start: RenlaRelFaceActivity for a result, against the local liveness server. */
@RunWith(RobolectricTestRunner.class)
public class FacePluginTest {
    private LivenessServer server;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the server starts, so SDK state left by an earlier test in the same
        // JVM does not carry into this one.
        SdkReset.reset();
        server = LivenessServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startFaceWithoutATokenFails() {
        AppHarness.Reply reply = AppHarness.start().call("yy_face", "startFace", new HashMap<>());
        assertEquals("fail", ((Map<?, ?>) reply.value).get("status"));
        // No request at all reached the server: the missing token stops the call before any
        // network step.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void startFaceReachesTheLicenceRefusal() {
        AppHarness app = AppHarness.start();
        Map<String, Object> args = new HashMap<>();
        args.put("biz_token", "token-0123456789abcdef0123456789abcdef");
        args.put("host", server.host());
        AppHarness.Reply reply = app.call("yy_face", "startFace", args);

        // The reply's toString is the assertion message, so a call that never completes shows what
        // it held.
        assertTrue(reply.toString(), reply.done);
        Map<?, ?> result = (Map<?, ?>) reply.value;
        assertEquals("fail", result.get("status"));
        assertEquals("INVALID_BUNDLE_ID", result.get("errorMessage"));
        assertEquals(1, server.received.size());
        assertEquals(LivenessServer.LICENSE_PATH, server.received.get(0).path);
        // The request body is JSON; optString gives an empty string if language is absent, which
        // would fail this check.
        assertEquals("zh", server.received.get(0).payload.optString("language"));
    }
}
