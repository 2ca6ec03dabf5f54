/*
 * Drives each preDetect overload against a local liveness server and checks three things: the
 * callback sequence, the request the server recorded, and what stays stored afterwards. Every test
 * collects callback output in results as text, "start" from onPreStart and then "code msg" from
 * onPreFinish. awaitFinish pumps the main looper until both entries are there. setUp clears the
 * SDK's singletons through SdkReset, starts a fresh server and writes a model file. tearDown stops
 * the server.
 */
package com.renlarel.face_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelDelta;
import com.renlarel.face_sdk.listener.RenlaRelPreCallback;
import com.renlarel.face_sdk.manager.RenlaRelLiveLivenessConfig;
import com.renlarel.face_sdk.manager.RenlaRelLiveManager;

import livenessserver.LivenessServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

/** preDetect in each overload and the licence requests, against the local liveness server. */
@RunWith(RobolectricTestRunner.class)
public class LicenceFlowTest {
    /**
     * Passed to every start here; the first test checks that it reaches the server as the
     * biz_token form field.
     */
    private static final String TOKEN = "biz0123456789abcdefABCDEF0123456789";
    /**
     * JUnit builds a new test instance per method, so each test starts with an empty list; index 0
     * holds "start" and index 1 holds the finish result.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Shared by most tests; each event becomes one entry in results, so a single start adds
     * exactly two entries.
     */
    private final RenlaRelPreCallback callback = new RenlaRelPreCallback() {
        @Override
        public void onPreStart() {
            results.add("start");
        }

        @Override
        public void onPreFinish(String token, int code, String msg) {
            results.add(code + " " + msg);
        }
    };
    private LivenessServer server;
    private Context app;
    private String modelPath;

    @Before
    public void setUp() throws Exception {
        // Returns the application after every static the SDK holds has been put back to its
        // starting value.
        app = SdkReset.reset();
        server = LivenessServer.start();
        // The model path must name an existing file: the bad-input test shows that /no/such/model
        // is refused as ILLEGAL_PARAMETER:{modelPath}.
        java.io.File model = new java.io.File(app.getFilesDir(), "model.bin");
        java.nio.file.Files.write(model.toPath(), "model".getBytes());
        modelPath = model.getAbsolutePath();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the port is released before the next test starts its own
        // server.
        server.stop();
    }

    /**
     * Waits at most 10 seconds and does not fail on its own; a start that never finishes shows up
     * as an index error at the following results.get(1).
     */
    private void awaitFinish() {
        long deadline = System.currentTimeMillis() + 10_000;
        while (results.size() < 2 && System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main looper, so callbacks delivered there are recorded
            // while the request runs on another thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * Config-object overload in normal mode: the licence request goes to host1, the server refuses
     * the bundle id, and that refusal reaches onPreFinish.
     */
    @Test
    public void configObjectNormalModeAsksTheLicenceAndReportsTheRefusal() throws Exception {
        RenlaRelLiveLivenessConfig config = new RenlaRelLiveLivenessConfig();
        config.setToken(TOKEN);
        config.setModel(RenlaRelLiveManager.SDK_MODEL_NORMAL);
        config.setHost1(server.host());
        config.setModelPath(modelPath);
        config.setLanguage("en");
        config.setTimeOut(3);
        // The third argument is the handler for caller-made requests; the request-self test passes
        // one, while normal mode here passes null.
        RenlaRelLiveManager.getInstance().preDetect(app, config, null, callback);
        awaitFinish();

        assertEquals("start", results.get(0));
        assertEquals("4110 INVALID_BUNDLE_ID", results.get(1));
        LivenessServer.Received request = server.received.get(0);
        assertEquals(LivenessServer.LICENSE_PATH, request.path);
        assertEquals(TOKEN, request.form.get("biz_token"));
        JSONObject payload = request.payload;
        assertEquals(app.getPackageName(), payload.getString("bundle_id"));
        assertEquals(1, payload.getInt("is_update_license"));
        // This is the same payload field that the request-self test reads back as the AES key for
        // its answer.
        assertEquals(32, payload.getString("key").length());
        assertEquals("en", payload.getString("language"));
        assertTrue(request.userAgent.startsWith("FaceLiveStill/3.8.1A"));
        // A refused start leaves no token behind, and a new start may run.
        assertEquals("", LivenessPrefs.getBizToken(app));
        assertEquals(false, LivenessSession.initRunning);
    }

    /**
     * Compatibility overload: the config arrives as an encoded string built from the token, and
     * the first host cannot be reached.
     */
    @Test
    public void compatibilityModeAsksGrantAccessAndRetriesOnTheSecondHost() throws Exception {
        // Builds configData by passing plain JSON through RenlaRelDelta.decodeJsonStr with the key
        // buildDecodeKey derives from TOKEN, then Base64 without line breaks; the stored
        // option_code 1 and liveness_type 2 show that the SDK reads it back.
        JSONObject liveness = new JSONObject().put("liveness_type", 2).put("encrypt_liveness_video_key", "video-key");
        String plain = new JSONObject().put("option_code", 1).put("liveness_config", liveness).toString();
        String key = LivenessSession.getInstance().buildDecodeKey(TOKEN);
        String configData = Base64.encodeToString(RenlaRelDelta.decodeJsonStr(key, plain.getBytes()), Base64.NO_WRAP);

        // Loopback port 1 is the first host; the grant request the server records must therefore
        // have been sent to the second host.
        RenlaRelLiveManager.getInstance().preDetect(app, TOKEN, "zh", "http://127.0.0.1:1", server.host(),
                configData, RenlaRelLiveManager.SDK_MODEL_COMPATIBILITY, null, new HashMap<>(), callback);
        awaitFinish();

        assertEquals("4110 INVALID_BUNDLE_ID", results.get(1));
        assertEquals(LivenessServer.GRANT_PATH, server.received.get(0).path);
        assertEquals(1, LivenessPrefs.getOptionCode(app));
        assertEquals(2, LivenessPrefs.getLivenessConfig(app).livenessType);
        // The video key is not kept with the stored config.
        assertTrue(!((String) PrefsStore.get(app, "renlarel_liveness_config", "")).contains("video-key"));
    }

    /**
     * The caller answers the licence request itself, and the licence it returns fails the native
     * check, so the start ends with AUTHENTICATION_FAIL and no stored token.
     */
    @Test
    public void aLicenceFromTheCallersOwnRequestIsStillRefusedByTheNativeCheck() throws Exception {
        RenlaRelLiveLivenessConfig config = new RenlaRelLiveLivenessConfig();
        config.setToken(TOKEN);
        config.setModel(RenlaRelLiveManager.SDK_MODEL_REQUEST_SELF);
        config.setModelPath(modelPath);
        // The request data is Base64 JSON whose key field is the AES key; the answer is encrypted
        // with that key and wrapped as {"data":{"result":...}}.
        RenlaRelLiveManager.getInstance().preDetect(app, config, (data, finish) -> {
            try {
                String aesKey = new JSONObject(new String(Base64.decode(data, Base64.DEFAULT))).getString("key");
                JSONObject answer = new JSONObject().put("license", "a-licence")
                        .put("liveness_config", new JSONObject().put("liveness_type", 2));
                // The cipher settings and the buildAesKey call produce an answer the SDK accepts
                // for decryption, since it goes on to check the licence inside.
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, LivenessFileEncryptor.buildAesKey(aesKey));
                String result = Base64.encodeToString(cipher.doFinal(answer.toString().getBytes()), Base64.NO_WRAP);
                finish.onFinish(new JSONObject().put("data", new JSONObject().put("result", result)).toString());
            } catch (Exception e) {
                // Any failure while building the answer becomes an unchecked error.
                throw new AssertionError(e);
            }
        }, callback);
        awaitFinish();

        assertEquals("4200 AUTHENTICATION_FAIL{license_error}", results.get(1));
        assertEquals("", LivenessPrefs.getBizToken(app));
    }

    /**
     * Each bad input is rejected before preDetect returns, without awaitFinish, and onPreStart
     * still fires first; three calls therefore fill indexes 0 to 5, with the errors at 1, 3 and 5.
     */
    @Test
    public void badInputsAndARepeatedStartAreReported() throws Exception {
        RenlaRelLiveManager manager = RenlaRelLiveManager.getInstance();
        manager.preDetect(app, "", "zh", server.host(), modelPath, new HashMap<>(), callback);
        manager.preDetect(app, TOKEN, "zh", "", modelPath, new HashMap<>(), callback);
        manager.preDetect(app, TOKEN, "zh", server.host(), "/no/such/model", new HashMap<>(), callback);
        assertEquals("4200 ILLEGAL_PARAMETER:{token}", results.get(1));
        assertEquals("4200 ILLEGAL_PARAMETER:{host}", results.get(3));
        assertEquals("4200 ILLEGAL_PARAMETER:{modelPath}", results.get(5));

        // Two starts in a row: the first adds "start", and the second adds "start" and "4300
        // REQUEST_FREQUENTLY" at once, so the list holds three entries.
        results.clear();
        manager.preDetect(app, TOKEN, "zh", server.host(), modelPath, new HashMap<>(), callback);
        manager.preDetect(app, TOKEN, "zh", server.host(), modelPath, new HashMap<>(), callback);
        assertEquals("4300 REQUEST_FREQUENTLY", results.get(2));
        // Index 2 is removed before index 1 so that index 1 still names the second "start"; only
        // the first start's "start" remains, and awaitFinish waits for its finish.
        results.remove(2);
        results.remove(1);
        awaitFinish();
        assertEquals("4110 INVALID_BUNDLE_ID", results.get(1));
    }

    /**
     * The refused second start reports only to its own callback; the first callback still gets its
     * own result and sees no 4300.
     */
    @Test
    public void aStartRefusedAsRepeatedLeavesTheRunningStartItsResult() throws Exception {
        List<String> repeated = new ArrayList<>();
        RenlaRelLiveManager manager = RenlaRelLiveManager.getInstance();
        manager.preDetect(app, TOKEN, "zh", server.host(), modelPath, new HashMap<>(), callback);
        manager.preDetect(app, TOKEN, "zh", server.host(), modelPath, new HashMap<>(), new RenlaRelPreCallback() {
            @Override
            public void onPreStart() {
            }

            @Override
            public void onPreFinish(String token, int code, String msg) {
                repeated.add(code + " " + msg);
            }
        });
        awaitFinish();
        assertEquals("4110 INVALID_BUNDLE_ID", results.get(1));
        assertEquals("[4300 REQUEST_FREQUENTLY]", repeated.toString());
    }

    /**
     * The url_path option changes the path the licence request is sent to; the server records
     * /elsewhere, and the start ends in 5000 INTERNAL_ERROR.
     */
    @Test
    public void theUrlPathAndTimeoutOptionsReachTheRequest() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("url_path", "/elsewhere");
        RenlaRelLiveManager.getInstance().preDetect(app, TOKEN, "zh", server.host(), modelPath, options, callback);
        awaitFinish();
        assertEquals("5000 INTERNAL_ERROR", results.get(1));
        assertEquals("/elsewhere", server.received.get(0).path);

        // Cleared so that index 1 is the second start's finish.
        results.clear();
        // A loopback socket on a free port that no code reads, so the request gets no reply;
        // try-with-resources closes it only after awaitFinish.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            HashMap<String, Object> timeout = new HashMap<>();
            // With network_timeout at 1 the start gives up before awaitFinish's 10 seconds run
            // out, and it reports 4600 NETWORK_TIME_OUT.
            timeout.put("network_timeout", 1);
            RenlaRelLiveManager.getInstance().preDetect(app, TOKEN, "zh", "http://127.0.0.1:" + silent.getLocalPort(), modelPath, timeout, callback);
            awaitFinish();
        }
        assertEquals("4600 NETWORK_TIME_OUT", results.get(1));
    }
}
