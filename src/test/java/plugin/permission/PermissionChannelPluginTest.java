package plugin.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The yy_permission channel, as MainActivity registers it. */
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
        assertEquals(false, app.call(CHANNEL, "check", args).value);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, app.call(CHANNEL, "check", args).value);

        AppHarness.Reply missing = app.call(CHANNEL, "check", Collections.emptyMap());
        assertTrue(missing.errorMessage.startsWith("Failed to handle check: "));
    }

    @Test
    public void requestAsksTheSystemForWhatIsMissingAndAnswersEachGrant() {
        Activity activity = app.controller.get();
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        AppHarness.Reply reply = new AppHarness.Reply();
        app.messenger.getMethodCallHandler(CHANNEL).onMethodCall(
            new MethodCall("request", Collections.singletonMap("permissions", Arrays.asList(asked))), reply);

        ShadowActivity.PermissionsRequest request = null;
        long deadline = System.currentTimeMillis() + 5_000;
        while ((request = shadowOf(activity).getLastRequestedPermission()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertArrayEquals(asked, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, asked,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Boolean> expected = new LinkedHashMap<>();
        expected.put(Manifest.permission.RECORD_AUDIO, true);
        expected.put(Manifest.permission.CAMERA, false);
        assertEquals(expected, reply.value);
    }

    @Test
    public void requestOfHeldPermissionsAnswersWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        AppHarness.Reply reply = app.call(CHANNEL, "request",
            Collections.singletonMap("permissions", Collections.singletonList(Manifest.permission.RECORD_AUDIO)));

        assertEquals(Collections.singletonMap(Manifest.permission.RECORD_AUDIO, true), reply.value);
        assertNull(shadowOf(app.controller.get()).getLastRequestedPermission());
    }

    @Test
    public void openSettingsShowsThisAppsDetails() {
        AppHarness.Reply reply = app.call(CHANNEL, "openSettings", null);

        assertTrue(reply.done);
        assertNull(reply.errorCode);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.obsavel.app", started.getDataString());
        assertFalse(app.call(CHANNEL, "openSettings", null).notImplemented);
    }
}
