/*
 * Exercises the permission method channel through AppHarness. check reports whether one named
 * permission is held. request answers with a map from each permission to whether it is granted,
 * and it prompts only when needed. Only one request may be open at a time, and openSettings starts
 * the app-details screen. Robolectric's shadow application and activity record grants, prompts and
 * started intents.
 */
package plugin.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.obsavel.app.AppHarness;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.Map;

/** The yy_permission channel, as MainActivity registers it; LauncherTest asks for a permission from the start. */
@RunWith(RobolectricTestRunner.class)
public class PermissionChannelPluginTest {
    private static final String CHANNEL = "yy_permission";
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.start();
    }

    @Test
    public void checkAnswersWhetherThePermissionIsHeld() {
        Map<String, Object> args = Collections.singletonMap("permission", Manifest.permission.RECORD_AUDIO);
        // Before any grant, RECORD_AUDIO is not held, so check answers false.
        assertEquals(false, app.call(CHANNEL, "check", args).value);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, app.call(CHANNEL, "check", args).value);

        // Without a permission argument the handler answers with an error whose message starts
        // with this prefix.
        AppHarness.Reply missing = app.call(CHANNEL, "check", Collections.emptyMap());
        assertTrue(missing.errorMessage.startsWith("Failed to handle check: "));
    }

    @Test
    public void requestOfHeldPermissionsAnswersWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        AppHarness.Reply reply = app.call(CHANNEL, "request",
            Collections.singletonMap("permissions", Collections.singletonList(Manifest.permission.RECORD_AUDIO)));

        assertEquals(Collections.singletonMap(Manifest.permission.RECORD_AUDIO, true), reply.value);
        // Null here means no prompt was shown, because every permission asked for was already
        // held.
        assertNull(shadowOf(app.controller.get()).getLastRequestedPermission());
    }

    @Test
    public void aSecondRequestWhileTheDialogIsOpenLeavesTheFirstCallerItsAnswer() {
        Map<String, Object> args = Collections.singletonMap("permissions", Collections.singletonList(Manifest.permission.CAMERA));
        // The call is sent by hand instead of through app.call, so this reply stays open while the
        // prompt is up.
        AppHarness.Reply first = new AppHarness.Reply();
        app.messenger.getMethodCallHandler(CHANNEL).onMethodCall(new MethodCall("request", args), first);
        // The second request is refused at once and does not take over the first caller's reply.
        AppHarness.Reply second = app.call(CHANNEL, "request", args);
        assertEquals("A permission request is already in progress", second.errorMessage);

        ShadowActivity.PermissionsRequest asked = shadowOf(app.controller.get()).getLastRequestedPermission();
        // The grant is fed back under the request code the plugin actually used, read from the
        // recorded request.
        app.controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling lets a result posted to the main looper reach the first reply.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonMap(Manifest.permission.CAMERA, true), first.value);
    }

    @Test
    public void openSettingsShowsThisAppsDetails() {
        AppHarness.Reply reply = app.call(CHANNEL, "openSettings", null);

        assertTrue(reply.done);
        assertNull(reply.errorCode);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.obsavel.app", started.getDataString());
        // A repeated call is still handled rather than reported as not implemented.
        assertFalse(app.call(CHANNEL, "openSettings", null).notImplemented);
    }
}
