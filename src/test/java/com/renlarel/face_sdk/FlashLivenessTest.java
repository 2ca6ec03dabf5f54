/*
 * Runs the colour-flash liveness activity on frames pushed through the shadowed camera, with a
 * light sensor added so the screen can listen to it. config builds the flash settings each test
 * starts from, and start grants and launches with them, keeping the controller for lifecycle
 * calls. Frames are judged on the screen's workerHandler and videoHandler. So showUntil feeds one
 * frame at a time and waits for those handlers, the processingFrame flag and the main looper
 * before it checks its condition again. The tests follow the screen through curStep, its tip texts
 * and the outcome strings in results.
 */
package com.renlarel.face_sdk;

import static com.renlarel.face_sdk.LivenessScreens.await;
import static com.renlarel.face_sdk.LivenessScreens.face;
import static com.renlarel.face_sdk.LivenessScreens.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The colour-flash liveness screen, started as a granted licence starts liveness type 3. */
@RunWith(RobolectricTestRunner.class)
public class FlashLivenessTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Taken from the same application the screen runs in, so a sensor added here is one the screen
     * can find.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Kept so leavingTheScreenEndsWithGoToBackground can pause through the controller.
     */
    private ActivityController<FmpColorfulActivity> controller;
    private FmpColorfulActivity screen;
    private Camera camera;

    /** A colour-flash config: two colour sequences, one frame a colour after one skipped. */
    private static JSONObject config(int timeoutSeconds) throws Exception {
        return new JSONObject().put("liveness_type", 3).put("liveness_action_queue", new JSONArray())
                .put("flash_sequence", new JSONArray().put("01").put("23")).put("flash_frame_count", 1)
                .put("flash_lack_frame_count", 1).put("light_detection_colors", "0123")
                .put("light_detection_threshold", 0.5).put("ev_threshold_high", 14).put("ev_threshold_low", 2)
                .put("flash_liveness_timeout", timeoutSeconds);
    }

    private void start(JSONObject config) throws Exception {
        Intent intent = LivenessScreens.grantAndStart(app, config, results);
        assertEquals(FmpColorfulActivity.class.getName(), intent.getComponent().getClassName());
        // Added before setup; the first test checks that screen.lightSensor has a listener
        // registered.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        controller = Robolectric.buildActivity(FmpColorfulActivity.class, intent).setup();
        screen = controller.get();
        camera = LivenessScreens.surfaceReady(screen.cameraView, screen.cameraConfig);
    }

    private static void drain(android.os.Handler handler) throws InterruptedException {
        // With no handler there is nothing to wait for.
        if (handler == null) return;
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // A Handler runs posts in order, so once the latch counts down everything posted before it
        // has run; after five seconds the await gives up without an error.
        handler.post(done::countDown);
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Shows the frame until the condition holds, each frame once the screen has judged the last. */
    private void showUntil(byte[] frame, BooleanSupplier condition) throws Exception {
        // At most 600 frames; if the condition still fails then, the assertTrue at the end fails
        // the test.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            // The frame is judged on the screen's worker threads: wait until they have taken it.
            drain(screen.workerHandler);
            drain(screen.videoHandler);
            // The screen's clock moves only once the frame is judged, however slow the machine.
            for (int wait = 0; wait < 1000 && screen.processingFrame; wait++) {
                Thread.sleep(5);
            }
            await(() -> !screen.processingFrame);
            // The short sleep and the main-looper idle let UI updates posted for the judged frame
            // run before the condition is read again.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aLitFaceGoesThroughTheStepsAndTheFlashFinishesLiveness() throws Exception {
        List<String> images = new ArrayList<>();
        start(config(120).put("is_return_image", true));
        LivenessSession.getInstance().imageCallBack = images::add;
        assertTrue(shadowOf(sensors).hasListener(screen.lightSensor));
        byte[] face = face(screen.cameraConfig);
        // The same face frame takes the screen to step 1 and then on to step 5, where the tip is
        // "Hold still"; more frames of it run through to LIVENESS_FINISH.
        showUntil(face, () -> screen.curStep == 1);
        showUntil(face, () -> screen.curStep == 5);
        assertEquals("Hold still", screen.tipsText.getText().toString());
        showUntil(face, () -> !results.isEmpty());
        assertEquals("1000 LIVENESS_FINISH data", results.get(0));
        assertTrue(screen.isFinishing());
        await(() -> !images.isEmpty());
        int pixels = screen.cameraConfig.previewWidth * screen.cameraConfig.previewHeight;
        // The image decodes to one and a half bytes per preview pixel, unlike the action screen's
        // one byte.
        assertEquals(pixels * 3 / 2, Base64.decode(images.get(0), Base64.DEFAULT).length);
    }

    @Test
    public void tooBrightSurroundingsStopTheStepsUntilTheLightIsRight() throws Exception {
        start(config(120));
        byte[] face = face(screen.cameraConfig);
        byte[] bright = face.clone();
        int w = screen.cameraConfig.previewWidth;
        int h = screen.cameraConfig.previewHeight;
        // Only the first w*h bytes, one per pixel, are scanned; any byte of 30 there becomes 230,
        // and the rest of the frame is kept.
        for (int i = 0; i < w * h; i++) {
            if (bright[i] == 30) {
                bright[i] = (byte) 230;
            }
        }
        showUntil(face, () -> screen.curStep == 1);
        // The brightened frame moves the screen to step 3 and shows the too-bright text; the plain
        // face brings it back to step 1 and hides the text.
        showUntil(bright, () -> screen.curStep == 3);
        assertEquals(View.VISIBLE, screen.tooBrightText.getVisibility());
        assertEquals("Too bright here: move somewhere less bright", screen.tooBrightText.getText().toString());
        showUntil(face, () -> screen.curStep == 1);
        assertEquals(View.GONE, screen.tooBrightText.getVisibility());
    }

    @Test
    public void aFlashNotDoneInTimeEndsWithLivenessTimeOut() throws Exception {
        start(config(1));
        // No frame is shown: 1100 ms of main-looper time against flash_liveness_timeout 1 is
        // enough to report LIVENESS_TIME_OUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> !results.isEmpty());
        assertEquals("2300 LIVENESS_TIME_OUT data", results.get(0));
    }

    @Test
    public void theQuitDialogContinuesOrCancels() throws Exception {
        start(config(120));
        byte[] face = face(screen.cameraConfig);
        showUntil(face, () -> screen.curStep == 1);
        screen.findViewById(R.id.ll_detect_close).performClick();
        assertTrue(screen.dialog.isShowing());
        screen.dialog.findViewById(R.id.tv_renlarel_dialog_left).performClick();
        // Continuing resets curStep to -1, and the same face brings it back to step 1.
        assertEquals(-1, screen.curStep);
        showUntil(face, () -> screen.curStep == 1);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back brings up the dialog again; its right button reports USER_CANCEL.
        screen.dialog.findViewById(R.id.tv_renlarel_dialog_right).performClick();
        assertEquals("2000 USER_CANCEL", results.get(0));
    }

    @Test
    public void aConfigWithoutTheFlashFrameCountEndsWithGetConfigFail() throws Exception {
        JSONObject config = config(120);
        // Without flash_frame_count, start reports GET_CONFIG_FAIL before any frame is shown.
        config.remove("flash_frame_count");
        start(config);
        assertEquals("4120 GET_CONFIG_FAIL", results.get(0));
    }

    @Test
    public void aFaceLostWhileFlashingStartsAgainWithTheNextColourSequence() throws Exception {
        start(config(120));
        byte[] face = face(screen.cameraConfig);
        showUntil(face, () -> screen.curStep == 5);
        // colorSequence is static and read from the class; the first sequence, "01", is the one in
        // use at step 5.
        assertEquals("01", FmpColorfulActivity.colorSequence);
        // A frame built with 30 and 30 drops the screen to step 0, switches to "23", clears
        // sampleCount and reports nothing.
        showUntil(frame(screen.cameraConfig, 30, 30, false), () -> screen.curStep == 0);
        assertEquals("23", FmpColorfulActivity.colorSequence);
        assertEquals(0, screen.sampleCount);
        assertTrue(results.isEmpty());
    }

    @Test
    public void leavingTheScreenEndsWithGoToBackground() throws Exception {
        start(config(120));
        // Pausing through the controller reports GO_TO_BACKGROUND and finishes the screen.
        controller.pause();
        assertEquals("2400 GO_TO_BACKGROUND data", results.get(0));
        assertTrue(screen.isFinishing());
    }
}
