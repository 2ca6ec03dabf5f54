/*
 * Runs the silent liveness activity, liveness type 1 with an empty action queue, on frames pushed
 * through the shadowed camera's preview callback. start takes the timeout in seconds, checks that
 * the started intent targets FmpLivenessActivity, and keeps the camera that surfaceReady returns
 * for show. The tests read the ring's currentAngle, the tip text and the outcome strings that
 * grantAndStart gathers in results.
 */
package com.renlarel.face_sdk;

import static com.renlarel.face_sdk.LivenessScreens.await;
import static com.renlarel.face_sdk.LivenessScreens.face;
import static com.renlarel.face_sdk.LivenessScreens.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import com.renlarel.face_sdk.detect.fmp.FmpLivenessActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The silent (FMP) liveness screen, started as a granted licence starts liveness type 1. */
@RunWith(RobolectricTestRunner.class)
public class FmpLivenessTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private FmpLivenessActivity screen;
    private Camera camera;

    private void start(int timeoutSeconds) throws Exception {
        Intent intent = LivenessScreens.grantAndStart(app, new JSONObject().put("liveness_type", 1)
                .put("liveness_timeout", timeoutSeconds).put("liveness_action_queue", new org.json.JSONArray()), results);
        assertEquals(FmpLivenessActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(FmpLivenessActivity.class, intent).setup().get();
        camera = LivenessScreens.surfaceReady(screen.cameraView, screen.getPresenter().mCameraManager);
    }

    private void show(byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void aStillFaceFinishesSilentLivenessAndTurnsTheRing() throws Exception {
        start(10);
        CameraManager cameraManager = screen.getPresenter().mCameraManager;
        show(face(cameraManager));
        show(face(cameraManager));
        // After two face frames the ring has started turning and the tip reads "Hold still"; three
        // more frames finish liveness and close the screen.
        await(() -> screen.currentAngle > 0f);
        assertEquals("Hold still", screen.tipsText.getText().toString());
        for (int i = 0; i < 3; i++) {
            show(face(cameraManager));
        }
        await(() -> !results.isEmpty());
        assertEquals("1000 LIVENESS_FINISH data", results.get(0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDarkFaceGetsItsTipAndAFaceNotStillInTimeEndsWithDetectTimeout() throws Exception {
        start(1);
        CameraManager cameraManager = screen.getPresenter().mCameraManager;
        // A frame built with 5 and 5 gets the brightness tip; the real-time sleep then passes the
        // one-second timeout, and the next face ends the run with DETECT_TIMEOUT.
        show(frame(cameraManager, 5, 5, false));
        await(() -> "Find a brighter place".equals(screen.tipsText.getText().toString()));
        Thread.sleep(1100);
        show(face(cameraManager));
        await(() -> !results.isEmpty());
        assertEquals("2200 DETECT_TIMEOUT data", results.get(0));
    }

    @Test
    public void theQuitDialogCancels() throws Exception {
        start(10);
        screen.findViewById(R.id.ll_action_close).performClick();
        // The quit dialog's right button cancels at once, before any frame has been shown.
        screen.alertDialog.findViewById(R.id.tv_renlarel_dialog_right).performClick();
        assertEquals("2000 USER_CANCEL", results.get(0));
    }
}
