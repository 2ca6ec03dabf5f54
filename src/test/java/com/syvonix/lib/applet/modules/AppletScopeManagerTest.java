/*
 * Robolectric tests, with ScriptLog installed as a shadow, for how AppletScopeManager answers
 * scope requests from an applet screen supplied by BridgeHost. request() builds a new manager for
 * each call, adds the scopes, records each callback answer in the shared answers list, and idles
 * the main looper. answerDialog then clicks a button on the newest authorisation dialog. Answers
 * written through one manager instance are read through another, for the same or a different
 * applet id or user, so the tests check stored state rather than fields of one manager. Fixture
 * config flags, including auto-authorise, the description strategy, the permission-request switch,
 * the user id and the handler class, select the path each test takes.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.rest.model.PrivacyPermission;
import com.syvonix.lib.applet.rest.model.PrivacySetting;
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * An applet's scope request, from the applet's screen (opened behind the sdk-key check with
 * the launcher's intent): granted before, allowed; denied before, refused; else the system
 * permission the scope needs, then the authorisation dialog, whose answer is kept per applet and
 * per user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AppletScopeManagerTest {
    private BridgeHost bridge;
    private FinAppConfig config;
    private FinAppHomeActivity activity;
    private AppHost host;
    /**
     * Holds one entry per callback, in call order; JUnit creates a new test instance per test, so
     * the list starts empty each time.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void openTheApplet() throws Exception {
        // The applet is opened again before each test and closed after it. The manager is built on
        // its activity and app host, and the config comes from the same fixture.
        bridge = new BridgeHost();
        config = bridge.fixture.config;
        activity = bridge.getActivity();
        host = bridge.app;
    }

    @After
    public void close() {
        bridge.close();
    }

    /**
     * A fresh manager is created on every call, so any answer a later request reuses must come
     * from storage and not from an earlier manager's fields. The tests treat the host's app id as
     * demo.
     */
    private AppletScopeManager request(String... scopes) {
        AppletScopeManager manager = new AppletScopeManager(activity, host.getAppId());
        ScopeRequest request = new ScopeRequest();
        for (String scope : scopes) {
            request.addScope(scope);
        }
        manager.requestScope(host, request, allow -> {
            answers.add(allow);
            return kotlin.Unit.INSTANCE;
        });
        // Runs the work queued on the main looper so that the callback or the dialog has happened
        // before the test asserts. Without this, answers could still be empty.
        ShadowLooper.idleMainLooper();
        return manager;
    }

    /** Answers the dialog shown last (and checks it is a new one). */
    private void answerDialog(AlertDialog before, int button) {
        // getLatestAlertDialog keeps returning the last dialog shown in the test, so comparing it
        // with before is what proves a new dialog appeared.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertFalse("a dialog is shown", dialog == before);
        // The message must name one of the scopes these tests ask for, which shows it is the
        // authorisation dialog and not some other dialog.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("camera")
                || shadowOf(dialog).getMessage().toString().contains("profile")
                || shadowOf(dialog).getMessage().toString().contains("location"));
        // Clicking the button and then idling lets the manager store the answer and call back
        // before the caller asserts.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void grant(String... permissions) {
        // Grants permissions on the application's shadow, so a request sees them as already
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void theDialogAsksOnceAndTheAnswerIsKept() {
        // With the camera permission granted, the request goes straight to the authorisation
        // dialog, and the positive answer gives one true.
        grant(Manifest.permission.CAMERA);
        request("scope.camera");
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(true), answers);
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

        // Granted before: allowed with no dialog.
        AppletScopeManager manager = request("scope.camera");
        assertEquals(List.of(true, true), answers);
        assertTrue(first == ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(manager.isAllowed(new AppletScopeBean("scope.camera", null)));
    }

    @Test
    public void aDenialIsKeptAndRefusesWithoutAsking() {
        // The camera permission is granted only after the request starts. Answering the first
        // dialog with the negative button stops the whole request, so false is the only answer.
        request("scope.userInfo", "scope.camera");
        grant(Manifest.permission.CAMERA);
        answerDialog(null, DialogInterface.BUTTON_NEGATIVE);
        // The first denial ends the request: the camera is not asked.
        assertEquals(List.of(false), answers);
        AlertDialog denied = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

        // The camera was never answered, so asking for it alone shows a new dialog, checked
        // against the denied one.
        request("scope.camera");
        answerDialog(denied, DialogInterface.BUTTON_POSITIVE);
        AlertDialog allowed = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of(false, true), answers);

        // scope.userInfo is asked every time; a scope denied before is refused without a dialog.
        AppletScopeManager manager = new AppletScopeManager(activity, "demo");
        manager.authResultCallback("scope.camera", false);
        request("scope.camera");
        assertEquals(List.of(false, true, false), answers);
        assertTrue(allowed == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theSystemPermissionComesBeforeTheDialog() {
        // Nothing is granted, so the request asks the system for CAMERA first. Denying that in
        // onRequestPermissionsResult ends with false before any dialog is created.
        request("scope.camera");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(false), answers);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The host may forbid the SDK to ask the system.
        config.setDisableRequestPermissions(true);
        request("scope.record");
        assertEquals(List.of(false, false), answers);
    }

    @Test
    public void answersAreKeptPerUserAndPerApplet() {
        grant(Manifest.permission.CAMERA);
        // An allow stored by another demo manager lets the camera request through with true, while
        // an app2 manager has no stored scopes at all.
        new AppletScopeManager(activity, "demo").authResultCallback("scope.camera", true);
        request("scope.camera");
        assertEquals(List.of(true), answers);
        assertTrue(new AppletScopeManager(activity, "app2").getAppletScopeList(false).isEmpty());

        // After switching to user2 the same request adds no answer and shows a dialog instead, so
        // the stored allow belonged to the previous user.
        config.setUserId("user2");
        request("scope.camera");
        assertEquals(List.of(true), answers);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void autoAuthoriseAllowsAndKeepsEveryScope() {
        // With auto-authorise on, a two-scope request gives a single true, shows no dialog, and
        // stores both scopes.
        config.setAppletAutoAuthorize(true);
        AppletScopeManager manager = request("scope.camera", "scope.record");
        assertEquals(List.of(true), answers);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, manager.getAppletScopeList(false).size());
    }

    @Test
    public void underStrategyTwoAScopeWithNoDescriptionIsForbidden() {
        grant(Manifest.permission.CAMERA);
        // Under description strategy 2, a scope with no description anywhere is refused with false
        // and no dialog.
        config.setAuthDescStrategy(2);
        // No privacy setting and no description in the applet's app.json: refused, no dialog.
        request("scope.camera");
        assertEquals(List.of(false), answers);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The applet's privacy setting describes the camera's permission: the user is asked.
        PrivacySetting setting = new PrivacySetting("demo", 1, null);
        setting.setPrivacyPermissionList(List.of(new PrivacyPermission("demo", "t1",
                AppletScopeBean.scopeToPermissionId("scope.camera"), "Camera", "to scan", "Scanning codes", 1, 1, 0)));
        StoreManager.Companion.getInstance(activity.getApplication(), true).getPrivacySettingStore().save(setting);
        request("scope.camera");
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void theBackgroundLocationScopeAllowsTheForegroundOne() {
        // Both location permissions are granted, and the positive answer to the userLocation
        // dialog stores ALLOW_WHEN_USING, which the combined location status then reports.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        request("scope.userLocation");
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        AppletScopeManager manager = new AppletScopeManager(activity, "demo");
        assertEquals(AppletScopeBean.Status.ALLOW_WHEN_USING,
                AppletScopeBean.getCombineLocationScopeStatus(manager.getAppletScopeList(false)));
        // The system's grant afterwards keeps the kind of allow the user gave.
        manager.authResultCallback("scope.userLocation", true);
        assertEquals(AppletScopeBean.Status.ALLOW_WHEN_USING, manager.getAppletScopeList(false).get(0).getStatus());

        // Allowed in the foreground is not allowed in the background: that is asked.
        AlertDialog foreground = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A foreground allow does not cover the background scope, so a new dialog appears.
        // Allowing it makes the combined status ALLOW.
        request("scope.userLocationBackground");
        answerDialog(foreground, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppletScopeBean.Status.ALLOW,
                AppletScopeBean.getCombineLocationScopeStatus(manager.getAppletScopeList(false)));

        // Once either is allowed, the foreground scope is not asked again, even when forgotten.
        manager.updateAppletScope(new AppletScopeBean("scope.userLocation", null));
        AlertDialog background = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        request("scope.userLocation");
        assertEquals(List.of(true, true, true), answers);
        assertTrue(background == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void listenersHearTheirAppletsChanges() {
        // Only the registered manager's listener records events, each as the scope and its status.
        // Changes written through other demo managers reach it, changes for app2 do not, and
        // nothing reaches it after unregisterScopeChange.
        AppletScopeManager manager = new AppletScopeManager(activity, "demo");
        List<String> heard = new ArrayList<>();
        manager.registerScopeChange(bean -> heard.add(bean.getScope() + " " + bean.getStatus()));
        // The varargs form stores record as DISALLOW; the unknown scope in the same call adds no
        // event to heard.
        new AppletScopeManager(activity, "demo").authResultCallback(false, "scope.record", "not.a.scope");
        new AppletScopeManager(activity, "app2").authResultCallback("scope.record", true);
        manager.unregisterScopeChange();
        new AppletScopeManager(activity, "demo").authResultCallback("scope.record", true);
        assertEquals(List.of("scope.record DISALLOW"), heard);
        // isScopeValid returns null for a scope the manager does not know.
        assertNull(manager.isScopeValid("scope.unknown"));
    }

    /** The host app's handler, made by class name for each answer. */
    public static final class HostScopeHandler implements IScopeStatusChangeHandler {
        /**
         * This list is static because the SDK creates the handler itself from its class name, so
         * the test can read what the handler heard only through a shared field.
         */
        static final List<String> heard = new ArrayList<>();

        @Override
        public void onScopeStatusChange(Context context, String appId, String scope, AppletScopeBean.Status status) {
            heard.add(appId + " " + scope + " " + status);
        }
    }

    @Test
    public void theHostAppsHandlerHearsEachAnswer() {
        // The static list outlives a single test, so it is cleared first.
        HostScopeHandler.heard.clear();
        // The handler is named by its class name; the test expects it to be called with the applet
        // id, the scope and the new status.
        config.setScopeStatusChangeHandlerClass(HostScopeHandler.class.getName());
        try {
            grant(Manifest.permission.CAMERA);
            request("scope.camera");
            answerDialog(null, DialogInterface.BUTTON_NEGATIVE);
            // Forgetting an answer is not one.
            new AppletScopeManager(activity, "demo").updateAppletScope(new AppletScopeBean("scope.camera", null));
            assertEquals(List.of("demo scope.camera DISALLOW"), HostScopeHandler.heard);
        } finally {
            // Runs even when an assertion fails, so the handler class never stays set on the
            // config.
            config.setScopeStatusChangeHandlerClass(null);
        }
    }
}
