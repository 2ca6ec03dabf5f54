package com.renlarel.face_sdk;

import static com.renlarel.face_sdk.LivenessScreens.await;
import static com.renlarel.face_sdk.LivenessScreens.face;
import static com.renlarel.face_sdk.LivenessScreens.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import com.renlarel.face_sdk.detect.action.ActionLivenessActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Intent intent = LivenessScreens.grantAndStart(app, config.put("liveness_type", 2)
                .put("liveness_action_count", 2).put("liveness_action_queue", new JSONArray().put(1).put(2)), results);
        assertEquals(ActionLivenessActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ActionLivenessActivity.class, intent).setup().get();
        presenter = (LivenessPresenter) screen.getPresenter();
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
        LivenessSession.getInstance().imageCallBack = images::add;
        LivenessSession.getInstance().mirrorImageCallBack = mirrors::add;
        show(face(presenter.mCameraManager));
        await(() -> "Blink".equals(tips()));
        show(frame(presenter.mCameraManager, 60, 130, false));
        show(face(presenter.mCameraManager));
        await(() -> "Open your mouth".equals(tips()));
        show(frame(presenter.mCameraManager, 130, 60, false));
        show(face(presenter.mCameraManager));
        await(() -> !results.isEmpty());
        assertEquals("1000 LIVENESS_FINISH data", results.get(0));
        assertNotNull(images.get(0));
        assertNotNull(mirrors.get(0));
    }
}
