/*
 * Covers the scope prompts and what the applet gets back. A scope request opens a dialog whose
 * button the test clicks, and the answer is then read by call id. The kept choice shows up in
 * later getSetting or openSetting answers. Subscribe requests use templates added to the mock
 * server and a custom dialog found by polling. The host app's profile and open-type handlers are
 * plugged in to see what reaches them. Because answers arrive after a click or a result, most
 * calls return null at first, and their answers are read with answer(id) or awaitAnswer(id).
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * authorize, getSetting, openSetting and requestSubscribeMessage (AuthorizeApi), called through the
 * bridge on an applet of the local store opened behind the sdk-key check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AuthorizeApiTest {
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
     * Clicks the given button of the latest alert dialog, then idles the main looper so the answer
     * the click triggers is in the script log before it is read.
     */
    private void answerScopeDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void authorizeAsksOnceKeepsTheAnswerAndGetSettingTellsIt() throws Exception {
        // The scope dialog means there is no immediate answer; the denial then arrives as the
        // answer to call 1.
        assertNull(host.call("authorize", "{\"scope\":\"scope.userInfo\"}"));
        answerScopeDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("authorize:fail auth deny", new JSONObject(host.answer(1)).getString("errMsg"));
        // The denial is kept, and getSetting reports the scope as false.
        assertFalse(host.call("getSetting", "{}").getJSONObject("authSetting").getBoolean("scope.userInfo"));

        // An unknown scope fails at once, without a dialog.
        assertEquals("authorize:fail invalid scope", host.call("authorize", "{\"scope\":\"scope.none\"}").getString("errMsg"));
    }

    @Test
    public void openSettingAnswersWhatTheSettingScreenHandsBack() throws Exception {
        // writePhotosAlbum is granted first, so the setting screen will report it as true.
        host.call("authorize", "{\"scope\":\"scope.writePhotosAlbum\"}");
        answerScopeDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("authorize:ok", new JSONObject(host.answer(1)).getString("errMsg"));

        assertNull(host.call("openSetting", "{}"));
        // openSetting starts the setting screen for a result. The test builds that screen from the
        // started intent, finishes it, and hands its result code and intent back to the applet
        // screen, which then answers call 2.
        Intent started = shadowOf(host.getActivity()).getNextStartedActivityForResult().intent;
        Activity setting = Robolectric.buildActivity(AppletScopeSettingActivity.class, started).setup().get();
        setting.finish();
        shadowOf(host.getActivity()).receiveResult(started, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        JSONObject answer = new JSONObject(host.answer(2));
        assertTrue(answer.getJSONObject("authSetting").getBoolean("scope.writePhotosAlbum"));
    }

    @Test
    public void aSubscribeDialogAnswerIsReportedAndAKeptOneIsNotAskedAgain() throws Exception {
        // Registers template t1 for applet demo on the mock server, so the request finds it.
        host.fixture.server.addMessageTemplate("demo", "t1", "Order shipped", 1, "sms:SMS", "app:In-app");
        assertNull(host.call("requestSubscribeMessage", "{\"tmplIds\":[\"t1\"]}"));
        // The dialog appears only after asynchronous work, so it is polled for rather than read at
        // once.
        Dialog dialog = awaitDialog();
        ((CheckBox) dialog.findViewById(R.id.finCheckBox)).setChecked(true);
        // The box is checked before denying, which keeps the choice, so a later request for t1 is
        // answered without asking.
        dialog.findViewById(R.id.finBtnDeny).performClick();
        JSONObject answer = host.awaitAnswer(1);
        assertEquals("reject", answer.getString("t1"));
        assertFalse(dialog.isShowing());

        // Kept ("don't ask again"): answered from the store, no dialog.
        assertEquals("reject", host.await("requestSubscribeMessage", "{\"tmplIds\":[\"t1\"]}").getString("t1"));
        // The latest dialog is still the first one, so no new dialog was made.
        assertTrue(dialog == ShadowDialog.getLatestDialog());
    }

    @Test
    public void requestSubscribeMessageRefusesBadCalls() throws Exception {
        // Each refusal carries a numeric errCode: tmplIds that is not an array, four ids, an id
        // the server does not know (await, since the server is asked), and no user id.
        assertEquals(10001, host.call("requestSubscribeMessage", "{\"tmplIds\":\"t1\"}").getInt("errCode"));
        assertEquals(20003, host.call("requestSubscribeMessage", "{\"tmplIds\":[\"a\",\"b\",\"c\",\"d\"]}").getInt("errCode"));
        assertEquals(20001, host.await("requestSubscribeMessage", "{\"tmplIds\":[\"none\"]}").getInt("errCode"));
        FinAppEnv.getFinAppConfig().setUserId(null);
        assertEquals(10000, host.call("requestSubscribeMessage", "{\"tmplIds\":[\"t1\"]}").getInt("errCode"));
    }

    /** The host app's user profile handler, named to the SDK by its class. */
    public static final class ProfileHandler implements IUserProfileHandler {
        /**
         * Answers with a fixed nickname plus the id of the asking applet, so the test can see
         * which applet the SDK passed; a JSON error goes to onError.
         */
        @Override
        public void getUserProfileWithAppletInfo(Context context, FinAppInfo appInfo, UserProfileCallback callback) {
            try {
                callback.onSuccess(new JSONObject().put("nickName", "Ann").put("forApplet", appInfo.getAppId()));
            } catch (JSONException e) {
                callback.onError(e.getMessage());
            }
        }
    }

    @Test
    public void getUserProfileAsksForTheScopeThenTheHostAppsHandler() throws Exception {
        // With no handler class set, the scope is granted but the call still fails as
        // unimplemented.
        host.call("getUserProfile", "{}");
        answerScopeDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("getUserProfile:fail unimplemented", new JSONObject(host.answer(1)).getString("errMsg"));

        // The class name is set on FinAppEnv's config and on the fixture's; after that, the
        // granted call reaches ProfileHandler and answers call 2.
        FinAppEnv.getFinAppConfig().setUserProfileHandlerClass(ProfileHandler.class.getName());
        host.fixture.config.setUserProfileHandlerClass(ProfileHandler.class.getName());
        host.call("getUserProfile", "{}");
        answerScopeDialog(DialogInterface.BUTTON_POSITIVE);
        JSONObject profile = new JSONObject(host.answer(2));
        assertEquals("Ann", profile.getString("nickName"));
        assertEquals("demo", profile.getString("forApplet"));
    }

    @Test
    public void buttonOpenTypesGoToTheHostAppsHandler() throws Exception {
        // contact records each JSON it gets, and add returns true, so contact reports the event
        // handled.
        List<String> contacts = new ArrayList<>();
        // The handler is set on the FinAppClient singleton, so the finally block resets it to null
        // for later tests.
        FinAppClient.INSTANCE.setAppletOpenTypeHandler(new IAppletOpenTypeHandler() {
            public boolean contact(JSONObject json) {
                return contacts.add(json.toString());
            }

            public boolean feedback(Bundle bundle) {
                return false;
            }

            // Only appId x launches, so launchApp with appParameter x succeeds and one without it
            // fails.
            public boolean launchApp(String appId) {
                return "x".equals(appId);
            }

            public void getPhoneNumber(IAppletHandler.IAppletCallback callback) {
                callback.onSuccess(new JSONObject(java.util.Map.of("phoneNumber", "10086")));
            }

            public void chooseAvatar(IAppletHandler.IAppletCallback callback) {
                callback.onCancel();
            }

            public void shareAppMessage(String message, Bitmap page, IAppletHandler.IAppletCallback callback) {
            }
        });
        try {
            assertEquals("buttonOpenTypeEvent:ok",
                    host.call("buttonOpenTypeEvent", "{\"method\":\"launchApp\",\"params\":{\"appParameter\":\"x\"}}").getString("errMsg"));
            assertEquals("buttonOpenTypeEvent:fail", host.call("buttonOpenTypeEvent", "{\"method\":\"launchApp\"}").getString("errMsg"));
            host.call("buttonOpenTypeEvent", "{\"method\":\"contact\"}");
            // The contact event hands the handler JSON whose sendMessageTitle is expected to be
            // "Demo".
            assertEquals("Demo", new JSONObject(contacts.get(0)).getString("sendMessageTitle"));

            host.call("buttonOpenTypeEvent", "{\"method\":\"getPhoneNumber\"}");
            // getPhoneNumber asks for the scope first. The denial answers call 4 with user deny,
            // and the next call, granted, answers call 5 with the handler's number.
            answerScopeDialog(DialogInterface.BUTTON_NEGATIVE);
            assertEquals("buttonOpenTypeEvent:fail user deny", new JSONObject(host.answer(4)).getString("errMsg"));
            host.call("buttonOpenTypeEvent", "{\"method\":\"getPhoneNumber\"}");
            answerScopeDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals("10086", new JSONObject(host.answer(5)).getString("phoneNumber"));
        } finally {
            FinAppClient.INSTANCE.setAppletOpenTypeHandler(null);
        }
    }

    /**
     * Polls for up to 10 s, idling the main looper each round and sleeping 10 ms so other threads
     * can progress; fails with "no dialog" when time runs out.
     */
    private Dialog awaitDialog() throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowDialog.getLatestDialog() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no dialog", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return ShadowDialog.getLatestDialog();
    }

}
