/*
 * Drives the yy_audio_permission channel through the harness and checks that neither state query
 * asks the user. Without requestIfMissing, requestPermission only reports the current RECORD_AUDIO
 * state. Once the permission is held, it answers true even when asked to request. Afterwards, no
 * permission request has been recorded, and an unknown method answers not implemented.
 */
package audio.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.obsavel.app.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The yy_audio_permission channel, as MainActivity joins AudioPermissionHandler; LauncherTest asks for it from the start. */
@RunWith(RobolectricTestRunner.class)
public class AudioPermissionHandlerTest {
    private static final String CHANNEL = "yy_audio_permission";

    @Test
    public void withoutRequestIfMissingOrOnceHeldItAnswersTheStateWithoutAsking() {
        AppHarness app = AppHarness.start();

        // An empty map means requestIfMissing is absent, so the answer is the current state
        // (false) and no dialog opens.
        assertEquals(false, app.call(CHANNEL, "requestPermission", Collections.emptyMap()).value);
        assertEquals(false, app.call(CHANNEL, "hasRecordAudioPermission", null).value);
        // The grant goes on the Application's shadow, which is where the handler's check reads it.
        shadowOf(app.controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, app.call(CHANNEL, "hasRecordAudioPermission", null).value);
        assertEquals(true, app.call(CHANNEL, "requestPermission", Collections.singletonMap("requestIfMissing", true)).value);

        // Neither requestPermission call started a request, because the first did not ask and the
        // second found the permission already held.
        assertNull(shadowOf(app.controller.get()).getLastRequestedPermission());
        assertTrue(app.call(CHANNEL, "record", null).notImplemented);
    }
}
