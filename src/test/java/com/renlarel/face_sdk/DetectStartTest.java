/*
 * Covers what follows a granted licence: RenlaRelLiveManager's start calls and their error codes,
 * the guide page that must be agreed to before a detector opens, and the agreement web page. Each
 * test begins from SdkReset.reset and a fresh local LivenessServer. grantedLicence writes the
 * session fields and preferences a grant would leave, and points the host preference at that
 * server so log uploads land in server.received. Started activities are read from the Robolectric
 * shadows rather than run, and outcomes arrive in results as "code message" strings. The
 * guide-page tests build GrantActivity directly through guidePage with fixed extras.
 */
package com.renlarel.face_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.renlarel.face_sdk.detect.agreement.UserAgreementActivity;
import com.renlarel.face_sdk.detect.guide.GrantActivity;
import com.renlarel.face_sdk.manager.RenlaRelLiveManager;

import livenessserver.LivenessServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Behind the licence: detection starts, the guide (consent) page and the agreement page, with the
 * settings a granted licence would have stored.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectStartTest {
    /**
     * A fixed bizToken, put both in the session and in the preferences by grantedLicence.
     */
    private static final String TOKEN = "biz0123456789abcdefABCDEF0123456789";
    private final List<String> results = new ArrayList<>();
    private Application app;
    private LivenessServer server;

    @Before
    public void setUp() throws Exception {
        app = (Application) SdkReset.reset();
        // A new server per test, stopped in tearDown.
        server = LivenessServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What a granted get_license_and_config leaves: the token, the config, the platform and the host. */
    private void grantedLicence(int platform, int livenessType) throws Exception {
        LivenessSession.getInstance().bizToken = TOKEN;
        LivenessSession.initRunning = true;
        PrefsStore.put(app, "renlarel_liveness_bizToken", TOKEN);
        PrefsStore.put(app, "renlarel_liveness_host", server.host());
        PrefsStore.put(app, "renlarel_liveness_config", new JSONObject().put("liveness_type", livenessType).toString());
        PrefsStore.put(app, "renlarel_liveness_agreeUrl", "http://127.0.0.1/agreement.html");
        PrefsStore.put(app, "auto_upload", true);
        // The pairs used: platform 2 with type 2 opens the guide page, and platform 1 with type 3
        // opens the colour-flash detector directly.
        LivenessPrefs.setPlatform(app, platform);
    }

    @Test
    public void startDetectUploadsTheLogsAndOpensTheGuidePage() throws Exception {
        grantedLicence(2, 2);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // DETECT_VERITICAL_KEEP reaches the guide page as the verticalCheckType extra 1.
        RenlaRelLiveManager.getInstance().setVerticalDetectionType(RenlaRelLiveManager.DETECT_VERITICAL_KEEP);
        // This start variant's callback has an extra files argument; only code and msg are
        // recorded.
        RenlaRelLiveManager.getInstance().startDetectForLivenessFile((token, code, msg, data, files) -> results.add(code + " " + msg));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GrantActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("liveness_type", 0));
        assertEquals(1, started.getIntExtra("verticalCheckType", 0));
        // The upload does not arrive before startDetectForLivenessFile returns, so the test polls
        // server.received every 10 ms for up to ten seconds; if nothing comes, get(0) below fails.
        long deadline = System.currentTimeMillis() + 10_000;
        while (server.received.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        LivenessServer.Received upload = server.received.get(0);
        assertEquals(LivenessServer.UPLOAD_PATH, upload.path);
        assertTrue(upload.payload.getString("logs").contains("start_detect"));
        // Opening the guide page reports nothing to the callback.
        assertTrue(results.isEmpty());

        // A second start while the first runs is refused.
        RenlaRelLiveManager.getInstance().startDetect((token, code, msg, data) -> results.add(code + " " + msg));
        // REQUEST_FREQUENTLY comes back at once through the new callback, as the first start's
        // detection is still running.
        assertEquals("4300 REQUEST_FREQUENTLY", results.get(0));
    }

    @Test
    public void startDetectOpensTheDetectorOfTheConfiguredType() throws Exception {
        grantedLicence(1, 3);
        RenlaRelLiveManager.getInstance().startDetect((token, code, msg, data) -> results.add(code + " " + msg));
        // Without the camera permission the start fails before any page opens.
        assertEquals("3000 NO_CAMERA_PERMISSION", results.get(0));

        // reset clears the SDK state but not results, so later indexes count on from the earlier
        // entries.
        SdkReset.reset();
        grantedLicence(1, 3);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        RenlaRelLiveManager.getInstance().startDetect((token, code, msg, data) -> results.add(code + " " + msg));
        // Type 3 with the permission opens the colour-flash detector straight away and adds
        // nothing to results.
        assertEquals("com.renlarel.face_sdk.detect.color.FmpColorfulActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SdkReset.reset();
        grantedLicence(1, 7);
        RenlaRelLiveManager.getInstance().startDetect((token, code, msg, data) -> results.add(code + " " + msg));
        // Type 7 is rejected as a parameter; it is results.get(1) because the launch before it
        // added no entry.
        assertEquals("4200 ILLEGAL_PARAMETER:{livenesstype}", results.get(1));
        // The finished detection cleared the token: a new start needs a new preDetect.
        RenlaRelLiveManager.getInstance().startDetect((token, code, msg, data) -> results.add(code + " " + msg));
        assertEquals("4200 ILLEGAL_PARAMETER:{token}", results.get(2));
    }

    private ActivityController<GrantActivity> guidePage(int livenessType) {
        // The guide page gets the liveness type, an English language and a videoKey, which it
        // hands on to the detector.
        Intent intent = new Intent(app, GrantActivity.class)
                .putExtra("liveness_type", livenessType).putExtra("language", "en").putExtra("videoKey", "k");
        return Robolectric.buildActivity(GrantActivity.class, intent).setup();
    }

    @Test
    public void theGuidePageStartsOnlyAfterAgreeing() throws Exception {
        grantedLicence(2, 2);
        GrantActivity page = guidePage(2).get();
        assertNotNull(page.centerImage.getDrawable());
        assertEquals(View.VISIBLE, page.agreementLayout.getVisibility());
        page.findViewById(R.id.bt_renlarel_liveness_begin_detect).performClick();
        // With the box unchecked, the begin button starts nothing and the page stays open.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());

        page.findViewById(R.id.linearlayout_checkbox_hot_area).performClick();
        assertTrue(page.agreementCheckBox.isChecked());
        page.findViewById(R.id.bt_renlarel_liveness_begin_detect).performClick();
        Intent detector = shadowOf(page).getNextStartedActivity();
        // Type 2 leads to the action detector with videoKey passed through unchanged, and the
        // guide page finishes itself.
        assertEquals("com.renlarel.face_sdk.detect.action.ActionLivenessActivity", detector.getComponent().getClassName());
        assertEquals("k", detector.getStringExtra("videoKey"));
        assertTrue(page.isFinishing());
        // -1 is the default given when the key is absent, so 0 shows the flag was stored on
        // agreeing; the cast to Integer and then int unboxes the Object that PrefsStore.get
        // returns.
        assertEquals(0, (int) (Integer) PrefsStore.get(app, "renlarel_liveness_credit_checked", -1));
    }

    @Test
    public void backOnTheGuidePageCancels() throws Exception {
        grantedLicence(2, 2);
        // The callback is put on the session directly, because no startDetect runs in this test.
        LivenessSession.getInstance().detectCallback = (token, code, msg, data) -> results.add(code + " " + msg);
        GrantActivity page = guidePage(2).get();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("2000 USER_CANCEL", results.get(0));
        assertTrue(page.isFinishing());
        // The cancel also clears initRunning, which grantedLicence had set.
        assertFalse(LivenessSession.initRunning);
    }

    @Test
    public void theAgreementPageLoadsItsUrl() {
        Intent intent = new Intent(app, UserAgreementActivity.class).putExtra("url", "http://127.0.0.1/agreement.html");
        UserAgreementActivity page = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_agreement);
        // The web view must have loaded the exact URL passed in the url extra.
        assertEquals("http://127.0.0.1/agreement.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.ll_bar_left).performClick();
        assertTrue(page.isFinishing());
        // Idles the main looper after the finish so its posted work runs within the test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
