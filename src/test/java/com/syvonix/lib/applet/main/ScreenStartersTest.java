/*
 * Checks IntentsKt's helpers against a FinAppHomeActivity opened for applet app1. The starters
 * open the feedback-success and notice-settings screens with the applet's data in their extras,
 * and the readers rebuild the applet from an intent. ShadowActivity records each started intent
 * instead of launching it, so the tests read them back in start order.
 */
package com.syvonix.lib.applet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletNoticeManageActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitSuccessActivity;
import com.syvonix.lib.applet.rest.model.TemplateInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * The applet screen (opened with the SDK launcher's intent) starts the screens that are in the
 * build with the applet's id, and reads the applet back from its own intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartersTest {

    /**
     * Uses the same extras as the launcher's intent; setup runs the screen to resumed.
     */
    private FinAppHomeActivity open() {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        info.setAppType("release");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "app1")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
    }

    @Test
    public void theFeedbackResultAndTheNoticeSettingsScreensGetTheApplet() throws Exception {
        FinAppHomeActivity activity = open();
        ShadowActivity shadow = Shadows.shadowOf(activity);

        // The question type is sent as QUESTION_TYPE, and the applet id goes where getAppId reads
        // it back.
        IntentsKt.startFeedBackSubmitSuccess(activity, "app1", "bug");
        Intent feedback = shadow.getNextStartedActivity();
        assertEquals(FeedBackSubmitSuccessActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("app1", IntentsKt.getAppId(feedback));
        assertEquals("bug", feedback.getStringExtra("QUESTION_TYPE"));

        TemplateInfo template = new TemplateInfo("t1", "Shipping", 1, 0, 1, List.of());
        // A screen started for a result is read with getNextStartedActivityForResult, which also
        // carries request code 42. The template travels as JSON text in EXTRA_TEMPLATE_JSON, with
        // its first constructor argument "t1" appearing as messageTemplateId.
        IntentsKt.startAppletNoticeManage(activity, 42, "app1", template);
        ShadowActivity.IntentForResult notice = shadow.getNextStartedActivityForResult();
        assertEquals(42, notice.requestCode);
        assertEquals(AppletNoticeManageActivity.class.getName(), notice.intent.getComponent().getClassName());
        assertEquals("t1", new JSONObject(notice.intent.getStringExtra("EXTRA_TEMPLATE_JSON")).getString("messageTemplateId"));
    }

    @Test
    public void theAppletIsReadBackFromTheScreensIntentAndABadOneGivesNone() {
        FinAppHomeActivity activity = open();
        assertEquals("app1", IntentsKt.getFinAppInfo(activity.getIntent()).getAppId());
        assertEquals("app1", IntentsKt.getAppId(activity.getIntent()));
        // The info built by open sets no title, so getAppTitle gives null.
        assertNull(IntentsKt.getAppTitle(activity.getIntent()));
        // Unparseable info and a missing extra both give null rather than throwing.
        assertNull(IntentsKt.getFinAppInfo(new Intent().putExtra("EXTRA_FIN_APP_INFO", "{bad")));
        assertNull(IntentsKt.getFinAppInfo(new Intent()));
    }
}
