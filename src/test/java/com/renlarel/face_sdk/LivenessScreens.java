package com.renlarel.face_sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.renlarel.face_sdk.manager.RenlaRelLiveManager;
import com.renlarel.face_sdk.opengl.CameraGLSurfaceView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the detection screens' tests share: the settings a granted licence would have stored, a
 * front camera, the GL host's part (the surface's size reaches the renderer) and camera frames.
 */
final class LivenessScreens {
    static final String TOKEN = "biz0123456789abcdefABCDEF0123456789";

    private LivenessScreens() {
    }

    /** Resets the SDK and stores a granted licence's token and config; returns the started screen's intent. */
    static Intent grantAndStart(Application app, JSONObject config, List<String> results) {
        SdkReset.reset();
        LivenessDetector.instance = null;
        DetectEngineHolder.instance = null;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LivenessSession.getInstance().bizToken = TOKEN;
        LivenessSession.initRunning = true;
        PrefsStore.put(app, "renlarel_liveness_bizToken", TOKEN);
        PrefsStore.put(app, "renlarel_liveness_config", config.toString());
        LivenessPrefs.setPlatform(app, 1);
        RenlaRelLiveManager.getInstance().startDetect((token, code, msg, data) -> results.add(code + " " + msg + (data == null ? "" : " data")));
        return shadowOf(app).getNextStartedActivity();
    }

    /** The GL host's part: the surface gets its size, and the renderer attaches the camera. */
    static Camera surfaceReady(CameraGLSurfaceView view, CameraManager cameraManager) {
        view.getCameraRender().onSurfaceChanged(null, 640, 480);
        return ((Camera1Impl) cameraManager.camera).camera;
    }

    /**
     * An NV21 frame: a border of brightness 30 around a face box whose upper and lower halves (or,
     * with sideways, left and right halves) have the given brightness.
     */
    static byte[] frame(CameraManager camera, int first, int second, boolean sideways) {
        int w = camera.previewWidth;
        int h = camera.previewHeight;
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = 30;
                if (x >= w / 4 && x < w - w / 4 && y >= h / 4 && y < h - h / 4) {
                    boolean firstHalf = sideways ? x < w / 2 : y < h / 2;
                    v = firstHalf ? first : second;
                }
                frame[y * w + x] = (byte) v;
            }
        }
        return frame;
    }

    static byte[] face(CameraManager camera) {
        return frame(camera, 130, 130, false);
    }

    /** Runs the main looper (its clock moving on) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the screen did not get there");
    }
}
