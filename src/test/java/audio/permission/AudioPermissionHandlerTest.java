package audio.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.obsavel.app.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** AudioPermissionHandler on the app's launcher activity (nothing in the code creates one). */
@RunWith(RobolectricTestRunner.class)
public class AudioPermissionHandlerTest {
    private final List<Boolean> results = new ArrayList<>();
    private final PermissionResultCallback callback = results::add;

    @Test
    public void requestAsksForRecordAudioAndReportsTheAnswer() {
        Activity activity = AppHarness.start().controller.get();
        AudioPermissionHandler handler = new AudioPermissionHandler();
        handler.setActivity(activity);

        handler.requestPermission(true, callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertTrue(results.isEmpty());

        // Another request code is left to other listeners.
        assertFalse(handler.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(handler.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals(List.of(false), results);
    }

    @Test
    public void withoutAskingItAnswersFromTheCurrentState() {
        AudioPermissionHandler handler = new AudioPermissionHandler();
        handler.requestPermission(true, callback);
        Activity activity = AppHarness.start().controller.get();
        handler.setActivity(activity);
        handler.requestPermission(false, callback);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        handler.requestPermission(true, callback);

        assertEquals(List.of(false, false, true), results);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
