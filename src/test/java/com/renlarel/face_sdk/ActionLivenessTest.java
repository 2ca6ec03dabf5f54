/*
 * Exercises the action-liveness activity end to end: LivenessScreens grants the licence and starts
 * it, and frames are pushed through the shadowed camera's preview callback. start always asks for
 * two actions in the order 1 then 2 on top of each test's own config. It checks that the intent
 * targets ActionLivenessActivity, then keeps the presenter and the camera that surfaceReady hands
 * back. show and tips are how the tests feed frames and read the prompt. Each outcome lands in
 * results as a string such as "2000 USER_CANCEL", and the first entry is what each test checks.
 */
package com.renlarel.face_sdk;

import static com.renlarel.face_sdk.LivenessScreens.await;
import static com.renlarel.face_sdk.LivenessScreens.face;
import static com.renlarel.face_sdk.LivenessScreens.frame;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.util.Base64;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.renlarel.face_sdk.detect.action.ActionLivenessActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The action-liveness screen, started as a granted licence starts it, on the camera's frames. */
@RunWith(RobolectricTestRunner.class)
public class ActionLivenessTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private ActionLivenessActivity screen;
    private LivenessPresenter presenter;
    private Camera camera;

    private void start(JSONObject config) throws Exception {
        // The queue [1, 2] makes the prompts come as "Blink" then "Open your mouth", which the
        // tests wait on in that order.
        Intent intent = LivenessScreens.grantAndStart(app, config.put("liveness_type", 2)
                .put("liveness_action_count", 2).put("liveness_action_queue", new JSONArray().put(1).put(2)), results);
        assertEquals(ActionLivenessActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ActionLivenessActivity.class, intent).setup().get();
        presenter = (LivenessPresenter) screen.getPresenter();
        // The camera returned here is the one whose preview callback show drives.
        camera = LivenessScreens.surfaceReady(screen.cameraView, presenter.mCameraManager);
    }

    private void show(byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private String tips() {
        return screen.tipsText.getText().toString();
    }

    @Test
    public void theActionsAskedForAreDoneAndLivenessFinishes() throws Exception {
        List<String> images = new ArrayList<>();
        List<String> mirrors = new ArrayList<>();
        start(new JSONObject().put("liveness_timeout", 10).put("is_return_image", true).put("is_return_mirror_image", true));
        // The callbacks are set after start, replacing whatever the session held; each Base64
        // string they receive is collected in order.
        LivenessSession.getInstance().imageCallBack = images::add;
        LivenessSession.getInstance().mirrorImageCallBack = mirrors::add;
        show(face(presenter.mCameraManager));
        await(() -> "Blink".equals(tips()));
        // The frame built with 60 and 130, followed by a plain face, completes the first action;
        // the second action below uses the two values swapped.
        show(frame(presenter.mCameraManager, 60, 130, false));
        show(face(presenter.mCameraManager));
        await(() -> "Open your mouth".equals(tips()));
        // The arc: 198° plus 162° shared out over the two actions, one done.
        assertEquals(279f, screen.coverView.progress, 0.01f);
        show(frame(presenter.mCameraManager, 130, 60, false));
        show(face(presenter.mCameraManager));
        await(() -> !results.isEmpty());
        assertEquals("1000 LIVENESS_FINISH data", results.get(0));
        // Each returned image, and each mirror image, decodes to exactly one byte per preview
        // pixel.
        int pixels = presenter.mCameraManager.previewWidth * presenter.mCameraManager.previewHeight;
        assertEquals(pixels, Base64.decode(images.get(0), Base64.DEFAULT).length);
        assertEquals(pixels, Base64.decode(mirrors.get(0), Base64.DEFAULT).length);
    }

    @Test
    public void anActionNotDoneInTimeEndsWithDetectTimeout() throws Exception {
        start(new JSONObject().put("liveness_timeout", 1));
        show(face(presenter.mCameraManager));
        await(() -> "Blink".equals(tips()));
        // The sleep passes real time, not looper time, beyond the one-second timeout; the face
        // shown after it gives the detector a frame on which to end the run.
        Thread.sleep(1100);
        show(face(presenter.mCameraManager));
        await(() -> !results.isEmpty());
        assertEquals("2200 DETECT_TIMEOUT data", results.get(0));
    }

    @Test
    public void aVideoTheHostCannotEncodeEndsWithVideoRecordFail() throws Exception {
        // With get_liveness_video 1, the same two completed actions end in VIDEO_RECORD_FAIL
        // instead of LIVENESS_FINISH.
        start(new JSONObject().put("liveness_timeout", 10).put("get_liveness_video", 1));
        show(face(presenter.mCameraManager));
        await(() -> "Blink".equals(tips()));
        show(frame(presenter.mCameraManager, 60, 130, false));
        show(face(presenter.mCameraManager));
        await(() -> "Open your mouth".equals(tips()));
        show(frame(presenter.mCameraManager, 130, 60, false));
        show(face(presenter.mCameraManager));
        await(() -> !results.isEmpty());
        assertEquals("2500 VIDEO_RECORD_FAIL data", results.get(0));
    }

    @Test
    public void aFaceInTheDarkGetsItsTipAndTheActionStartsOnceLit() throws Exception {
        start(new JSONObject().put("liveness_timeout", 10));
        // A frame built with 5 and 5 draws the brightness tip rather than an action prompt; a
        // normal face then starts the first action and shows its countdown.
        show(frame(presenter.mCameraManager, 5, 5, false));
        await(() -> "Find a brighter place".equals(tips()));
        show(face(presenter.mCameraManager));
        await(() -> "Blink".equals(tips()));
        assertEquals(View.VISIBLE, screen.countdownText.getVisibility());
    }

    @Test
    public void theQuitDialogContinuesOrCancels() throws Exception {
        start(new JSONObject().put("liveness_timeout", 10));
        screen.findViewById(R.id.ll_action_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.alertDialog.findViewById(R.id.tv_renlarel_dialog_left).performClick();
        // The left button continues the run and counts one cancel.
        assertEquals(1, screen.getCancelCount());
        // Continuing shuffles the actions; the detector asks for the new first one.
        String first = screen.actionOrder[0] == 1 ? "Blink" : "Open your mouth";
        show(face(presenter.mCameraManager));
        await(() -> first.equals(tips()));
        // Back brings up the dialog again; its right button ends with USER_CANCEL, which carries
        // no data.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.alertDialog.findViewById(R.id.tv_renlarel_dialog_right).performClick();
        assertEquals("2000 USER_CANCEL", results.get(0));
    }

    @Test
    public void aCameraThatGivesNoFrameEndsWithDeviceNotSupport() throws Exception {
        start(new JSONObject().put("liveness_timeout", 10));
        // No frame is ever shown: after 2100 ms of main-looper time the screen reports
        // DEVICE_NOT_SUPPORT, with no data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("3100 DEVICE_NOT_SUPPORT", results.get(0));
    }

    @Test
    public void leavingTheScreenEndsWithGoToBackground() throws Exception {
        start(new JSONObject().put("liveness_timeout", 10));
        show(face(presenter.mCameraManager));
        await(() -> "Blink".equals(tips()));
        // onPause is called directly once the first action has started; the outcome is reported at
        // once, with data.
        screen.onPause();
        assertEquals("2400 GO_TO_BACKGROUND data", results.get(0));
    }

    @Test
    public void silentModeMutesTheMusicStreamUntilTheScreenCloses() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // silent_mode is stored before the grant and again after it, right before the screen is
        // built.
        PrefsStore.put(app, "silent_mode", true);
        Intent intent = LivenessScreens.grantAndStart(app, new JSONObject().put("liveness_type", 2).put("liveness_action_count", 1)
                .put("liveness_action_queue", new JSONArray().put(3)), results);
        PrefsStore.put(app, "silent_mode", true);
        screen = Robolectric.buildActivity(ActionLivenessActivity.class, intent).setup().get();
        // Building the screen mutes STREAM_MUSIC from 7 to 0; pausing it puts back the 7 set
        // before.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.onPause();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
