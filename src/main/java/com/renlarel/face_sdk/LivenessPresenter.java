/*
 * Runs the action-liveness session for a CameraView screen. openCamera starts the camera,
 * registers this presenter as the frame callback and sets up the shared action detector;
 * startDetect then resets the trackers, restarts the preview and begins recording. onPreviewFrame
 * queues each frame to the recorder, passes it to the model and lets the result's step update the
 * screen. Step 3 ends detection, stops the recording and reports a code, which is 11 when
 * detection passed but recording failed. The detecting flag and the last frame are volatile
 * because frames arrive off the UI thread, which starts and stops the session.
 */
package com.renlarel.face_sdk;

import android.hardware.Camera;
import android.util.Base64;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelDelta;
import com.renlarel.action.fmp.liveness.lib.result.RenlaRelActionLivenessDetectResult;
import com.renlarel.face_sdk.base.DetectBaseActivity;
import com.renlarel.face_sdk.base.DetectBasePresenter;
import com.renlarel.face_sdk.detect.action.ActionDetectModeImpl;
import com.renlarel.face_sdk.listener.RenlaRelLiveLocalFileInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The action screen's engine: it opens the camera, sets the action detector up, runs each preview
 * frame through it (on the GL thread, where the renderer hands frames on), records the session
 * when the config asks for a video, and drives the screen through CameraView: step 0 quality tips,
 * step 1 the next action and the progress arc, step 3 the final result.
 */
public class LivenessPresenter extends DetectBasePresenter implements CameraPreviewRenderer.PreviewFrameCallback {
    public CameraView view;
    public final ActionDetectModeImpl model = new ActionDetectModeImpl();
    /**
     * Holds the last frame seen; it is stored even when detection is off.
     */
    public volatile byte[] cameraData;
    public RenlaRelLiveLocalFileInfo liveInputImages = new RenlaRelLiveLocalFileInfo();
    /**
     * The last step handled; -1 makes the first result of a session redraw the screen.
     */
    public int curStep = -1;
    /**
     * The index of the action on screen; each result is compared with it so the screen is redrawn
     * only when the action changes.
     */
    public int actionIndex = -1;
    public int currentAction = -1;
    public int detectResult = -1;
    public DetectParams detectParams;
    public String imageDir;
    public final ArrayList<String> imageList = new ArrayList<>();
    public Mp4Recorder recorder;
    /**
     * Set when the recorder fails to start or stop; a passing result is then reported as 11.
     */
    public boolean recordFailed;
    public volatile boolean detecting;

    @Override
    public void attach(DetectBaseActivity activity) {
        super.attach(activity);
        view = (CameraView) activity;
        imageDir = new File(activity.getFilesDir(), "liveness_images").getPath();
    }

    /** Opens the camera once; the screen learns whether it opened through onCameraOpened. */
    public void openCamera() {
        // A second call while a camera is held, or a call after detach, does nothing.
        if (mCameraManager != null || view == null) {
            return;
        }
        CameraManager cameraManager = new CameraManager(activity, false);
        if (!cameraManager.start()) {
            view.onCameraOpened(false);
            return;
        }
        mCameraManager = cameraManager;
        view.setFrameDetector(mCameraManager, this);
        if (!initDetector()) {
            view.initFailed(ErrorCode.FACE_INIT_FAIL);
            return;
        }
        view.onCameraOpened(true);
        startDetect();
    }

    public final boolean initDetector() {
        detectParams = view.getDetectParams();
        LivenessDetector detector = LivenessDetector.getInstance();
        // Notes whether a handle existed before loading, so that a failed load can still reuse an
        // earlier session's detector.
        boolean existed = detector.jni.handle != 0L;
        // A verticalCheckType of 2 turns the vertical check off. Each model comes either from
        // stored Base64 data or from the app's raw resource.
        boolean loaded = detector.initActionModel(detectParams.bizToken, LivenessSession.getInstance().sessionInfo,
                detectParams.verticalCheckType != 2, detectParams.timeoutSeconds, detectParams.actionCount,
                detectParams.actionSequence, readModel(detectParams.rectModelPath, "model_facerect"),
                readModel(detectParams.lmkModelPath, "model_facelandmark"), readModel(detectParams.actionModelPath, "model_action"));
        // Fails only when loading failed and no earlier handle exists.
        if (!loaded && !existed) {
            return false;
        }
        model.setImageConfig(detectParams.extraParams);
        model.setBadImageTypes(LivenessPrefs.getBadImageEvents(activity));
        model.enableWhiteBalance(LivenessPrefs.isWhiteBalance(activity));
        return true;
    }

    /** The model the offline manager stored (Base64), else the app's raw model file. */
    public final byte[] readModel(String stored, String rawName) {
        // A non-empty value is Base64 model data, not a file path.
        if (!PrefsStore.isEmpty(stored)) {
            return Base64.decode(stored, Base64.DEFAULT);
        }
        int rawId = AppContextHolder.getInstance(activity).getRawId(rawName);
        // A missing raw resource (-1) gives null, and initActionModel receives that null.
        return rawId == -1 ? null : PrefsStore.readRawResource(activity, rawId);
    }

    public void startDetect() {
        curStep = -1;
        actionIndex = -1;
        currentAction = -1;
        detectResult = -1;
        // Without an open camera nothing starts and detecting stays false, so incoming frames are
        // ignored.
        if (mCameraManager == null || mCameraManager.camera == null) {
            return;
        }
        mCameraManager.camera.startPreview();
        startRecording();
        // Set last, so no frame is detected before recording has been set up.
        detecting = true;
    }

    public void stopDetect() {
        // Cleared first, so frames stop reaching the recorder before it is stopped.
        detecting = false;
        stopRecording();
    }

    /** Records the session when the config asks for the video; a recorder that fails is noted. */
    public final void startRecording() {
        // A recordType of 0 means no video, and an existing recorder is never replaced.
        if (detectParams == null || detectParams.recordType == 0 || recorder != null) {
            return;
        }
        recordFailed = false;
        Mp4Recorder mp4Recorder = null;
        try {
            mp4Recorder = new Mp4Recorder(activity, "liveness_video.mp4");
            new AvcVideoEncoder(mp4Recorder, null, mCameraManager.previewWidth, mCameraManager.previewHeight).prepare();
            mp4Recorder.start();
            recorder = mp4Recorder;
        } catch (Throwable e) {
            e.printStackTrace();
            recordFailed = true;
            // A half-started recorder is released so it keeps no encoder or file open.
            if (mp4Recorder != null) {
                mp4Recorder.release();
            }
        }
    }

    public final void stopRecording() {
        Mp4Recorder mp4Recorder = recorder;
        // The field is cleared before stopping, so onPreviewFrame, which reads it into a local,
        // stops queuing frames to it.
        recorder = null;
        if (mp4Recorder == null) {
            return;
        }
        try {
            mp4Recorder.stop();
            // The video path is stored only when stop succeeds.
            liveInputImages.setVideoFilePath(mp4Recorder.outputPath);
        } catch (Exception e) {
            recordFailed = true;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        cameraData = data;
        // Fields are copied to locals so a concurrent detach or closeCamera cannot null them
        // partway through a frame.
        CameraView v = view;
        CameraManager cameraManager = mCameraManager;
        if (!detecting || v == null || data == null || cameraManager == null) {
            return;
        }
        Mp4Recorder mp4Recorder = recorder;
        if (mp4Recorder != null) {
            mp4Recorder.queueSample(data);
        }
        // Detection uses the preview size and the camera's sensor orientation, taken from
        // CameraInfo when the camera was started.
        RenlaRelActionLivenessDetectResult result = model.detectAction(data, cameraManager.previewWidth,
                cameraManager.previewHeight, cameraManager.rotation);
        // A null result leaves both the screen and curStep unchanged.
        if (result == null) {
            return;
        }
        int step = result.getCurrentSetp();
        if (step == 0) {
            // The step-0 layout is drawn once, on entering the step; quality tips are shown for
            // every frame with a non-zero quality code.
            if (curStep != 0) {
                v.showStep(0, 0, 0);
            }
            if (result.getQualityResult() != 0) {
                v.showTips(2, result.getQualityResult());
            }
        } else if (step == 1) {
            int index = result.getCurrentActionIndex();
            // Redraws when step 1 is entered or the action index changes, for example from 0 to 1.
            if (curStep != 1 || index != actionIndex) {
                actionIndex = index;
                currentAction = result.getSeletedAction();
                v.showStep(1, index, 0);
                v.showProgress(index, currentAction);
            }
        } else if (step == 3) {
            detecting = false;
            stopRecording();
            detectResult = result.getDetectResult();
            // A pass (0) with a failed recording is reported as 11; any other result is passed on
            // unchanged, so 0 with recordFailed false stays 0.
            int code = detectResult == 0 && recordFailed ? 11 : detectResult;
            v.showStep(3, actionIndex, code);
            v.showLoading();
            v.onDetectFinish(code);
        }
        // curStep is updated for every non-null result, including steps this method does not
        // handle, such as 2.
        curStep = step;
    }

    /** The result data sent with the outcome, encoded as the SDK's requests are. */
    public String getDelta(int code, ErrorCode errorCode) {
        try {
            JSONObject delta = new JSONObject();
            // Missing params give an empty token and an empty action sequence instead of an error.
            delta.put("biz_token", detectParams == null ? "" : detectParams.bizToken);
            delta.put("liveness_type", 2);
            delta.put("code", code);
            delta.put("result", errorCode.message);
            JSONArray sequence = new JSONArray();
            if (detectParams != null && detectParams.actionSequence != null) {
                for (int action : detectParams.actionSequence) {
                    sequence.put(action);
                }
            }
            delta.put("action_sequence", sequence);
            delta.put("action_index", actionIndex);
            // A JSON error gives an empty delta instead of an exception.
            return RenlaRelDelta.encodeJsonStr(delta.toString());
        } catch (JSONException e) {
            return "";
        }
    }

    public void closeCamera() {
        CameraManager cameraManager = mCameraManager;
        if (cameraManager != null) {
            cameraManager.stop();
            // Clearing the manager lets a later openCamera open the camera again.
            mCameraManager = null;
        }
    }

    public void detach() {
        // Only the view is dropped; the camera, recorder and detector stay until closeCamera and
        // stopDetect are called.
        view = null;
    }

    public int getCameraWidth() {
        // 0 when no camera is open.
        return mCameraManager == null ? 0 : mCameraManager.previewWidth;
    }

    public int getCameraHeight() {
        return mCameraManager == null ? 0 : mCameraManager.previewHeight;
    }
}
