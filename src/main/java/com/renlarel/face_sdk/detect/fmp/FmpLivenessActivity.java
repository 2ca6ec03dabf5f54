/*
 * Runs the screen's lifecycle around the silent engine. initData starts the engine and configures
 * the model, and onResume opens the camera and starts the preview. onPreviewFrame judges each
 * frame on the GL thread and posts the result to the main thread, where finishWithResult closes
 * the screen and reports to the session. The detecting flag, shared by both threads, stops frame
 * work while the quit dialog is open or after an end.
 */
package com.renlarel.face_sdk.detect.fmp;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.renlarel.action.fmp.liveness.lib.result.RenlaRelFMPLivenessDetectResult;
import com.renlarel.face_sdk.AppContextHolder;
import com.renlarel.face_sdk.CameraManager;
import com.renlarel.face_sdk.CameraPreviewRenderer;
import com.renlarel.face_sdk.DetectEngineHolder;
import com.renlarel.face_sdk.DetectionConfig;
import com.renlarel.face_sdk.ErrorCode;
import com.renlarel.face_sdk.LivenessPrefs;
import com.renlarel.face_sdk.R;
import com.renlarel.face_sdk.StartAngleAnimationListener;
import com.renlarel.face_sdk.base.DetectBaseActivity;
import com.renlarel.face_sdk.base.DetectBasePresenter;
import com.renlarel.face_sdk.listener.RenlaRelLiveLocalFileInfo;
import com.renlarel.face_sdk.opengl.CameraGLSurfaceView;
import com.renlarel.face_sdk.view.CoverView;

/**
 * Silent liveness (liveness type 1): the face is watched in the camera preview while the silent
 * engine judges each frame. Step 0 shows a quality tip, step 1 turns the ring towards the engine's
 * progress, step 2 ends with the engine's outcome: 0 success, 3 timeout, anything else failure.
 */
public class FmpLivenessActivity extends DetectBaseActivity implements CameraPreviewRenderer.PreviewFrameCallback, View.OnClickListener {
    /**
     * The ring's current angle, read as the starting point of each new ring animation.
     */
    public float currentAngle;
    public CoverView ringView;
    public Paint progressPaint;
    public CameraGLSurfaceView cameraView;
    public TextView tipsText;
    public DetectionConfig liveConfig;
    public String bizToken;
    public final FmpDetectModelImpl model = new FmpDetectModelImpl();
    public ValueAnimator progressAnimator;
    /**
     * Volatile because it is written on the main thread and read on the GL thread.
     */
    public volatile boolean detecting;
    /**
     * The latest preview frame. The 2 s check in onResume only asks whether any frame arrived at
     * all.
     */
    public volatile byte[] lastFrame;
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public int getLayoutResId() {
        return R.layout.fmp_liveness_activity;
    }

    @Override
    public DetectBasePresenter createPresenter() {
        return new DetectBasePresenter();
    }

    @Override
    public void initView() {
        ringView = (CoverView) findViewById(R.id.livess_layout_coverview);
        cameraView = (CameraGLSurfaceView) findViewById(R.id.liveness_layout_cameraView);
        tipsText = (TextView) findViewById(R.id.tv_tips_text);
        findViewById(R.id.ll_action_close).setOnClickListener(this);
    }

    @Override
    public void initData() {
        LivenessPrefs.setLivenessType(this, 1);
        liveConfig = LivenessPrefs.getLivenessConfig(this);
        bizToken = LivenessPrefs.getBizToken(this);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(12f);
        progressPaint.setColor(getResources().getColor(AppContextHolder.getInstance(this)
                .getColorId(getString(R.string.key_liveness_home_processBar_color))));
        // If the engine can't start with the configured timeout, the screen ends at once with
        // FACE_INIT_FAIL and the model is never configured. onResume then sees isFinishing and
        // opens no camera.
        if (!DetectEngineHolder.getInstance().stillDetect.init(liveConfig.timeoutSeconds)) {
            finishWithResult(ErrorCode.FACE_INIT_FAIL, "");
            return;
        }
        // Bad-image events are registered under liveness type 1, the same type stored above.
        model.setBadImageTypes(1, LivenessPrefs.getBadImageEvents(this));
        model.setWhiteBalanceEnabled(LivenessPrefs.isWhiteBalance(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips when the screen is finishing or a camera is already held, so a second resume never
        // opens a second camera.
        if (isFinishing() || getPresenter().mCameraManager != null) {
            return;
        }
        CameraManager cameraManager = new CameraManager(this, false);
        if (!cameraManager.start()) {
            finishWithResult(ErrorCode.DEVICE_NOT_SUPPORT, "");
            return;
        }
        getPresenter().mCameraManager = cameraManager;
        cameraView.initRenderer(cameraManager, this);
        // Mode 0 shows the round window but draws the arc only once progress is above 0.
        ringView.setMode(0);
        // Frames are ignored until this point, after the camera and renderer are in place.
        detecting = true;
        // A camera that gives no frame within 2 s can't be used.
        mHandler.postDelayed(() -> {
            if (lastFrame == null) {
                finishWithResult(ErrorCode.DEVICE_NOT_SUPPORT, "");
            }
        }, 2000);
    }

    /** Runs on the GL thread; the outcome is shown on the main thread. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        CameraManager cameraManager = getPresenter().mCameraManager;
        // Drops frames that arrive while the quit dialog is open, after an end, or before the
        // camera manager is stored.
        if (!detecting || data == null || cameraManager == null) {
            return;
        }
        lastFrame = data;
        // Detection runs here on the GL thread. A null result means there is nothing to show for
        // this frame.
        RenlaRelFMPLivenessDetectResult result = model.silentLiveDetect(data, cameraManager.previewWidth,
                cameraManager.previewHeight, cameraManager.rotation);
        if (result == null) {
            return;
        }
        if (result.getCurrentStep() == 2) {
            // Cleared before posting, so frames already on their way can't produce a second final
            // result.
            detecting = false;
        }
        // The judged frame is passed along so the final step builds its delta and image from that
        // same frame.
        mHandler.post(() -> onDetectResult(result, data));
    }

    public final void onDetectResult(RenlaRelFMPLivenessDetectResult result, byte[] frame) {
        if (isFinishing()) {
            return;
        }
        int step = result.getCurrentStep();
        if (step == 0) {
            tipsText.setText(getMirroFailedMsg(result.getQualityResult()));
        } else if (step == 1) {
            tipsText.setText(getString(AppContextHolder.getInstance(this).getStringId(getString(R.string.key_liveness_home_promptStayStill_text))));
            // Progress is a fraction, so 0.5 becomes a target of 180 degrees.
            animateProgress(result.getProgress() * 360f);
        } else if (step == 2) {
            int code = result.getDetectResult();
            // Engine code 0 gives LIVENESS_FINISH and 3 gives DETECT_TIMEOUT. Code 1, or any other
            // value, gives LIVENESS_FAILURE.
            ErrorCode errorCode = code == 0 ? ErrorCode.LIVENESS_FINISH : code == 3 ? ErrorCode.DETECT_TIMEOUT : ErrorCode.LIVENESS_FAILURE;
            String delta = model.getSilentDeltaInfo("", false, false, bizToken, "", frame, null, null, 0, 0);
            // Only a successful run in low-light mode sends the frame, Base64-encoded, to the
            // session, and this happens before the result is reported.
            if (errorCode == ErrorCode.LIVENESS_FINISH && liveConfig.lowLightMode) {
                mManagerImpl.notifyImage(Base64.encodeToString(frame, Base64.DEFAULT));
            }
            finishWithResult(errorCode, delta);
        }
    }

    /** Turns the ring from where it is to the given angle. */
    public final void animateProgress(float angle) {
        if (progressAnimator != null) {
            // A running animation is cancelled first, so two animations never drive the ring at
            // once.
            progressAnimator.cancel();
        }
        float start = currentAngle;
        // The ring only moves forward. A target at or below the current angle is ignored, and so
        // is a ring already full. This also keeps 360 - start above 0 in the division below.
        if (angle <= start || start >= 360f) {
            return;
        }
        // The animator runs over a share of the arc left to 360. For example, going from 90 to 180
        // it runs from 0 to 90/270, which is one third.
        progressAnimator = ValueAnimator.ofFloat(0f, (angle - start) / (360f - start));
        progressAnimator.setDuration(300);
        progressAnimator.addUpdateListener(new StartAngleAnimationListener(this, start));
        progressAnimator.start();
    }

    public final void finishWithResult(ErrorCode errorCode, String delta) {
        // onPause, the 2 s check, a final result and the cancel button can all reach here. Because
        // finish() comes before the report, only the first of them reports.
        if (isFinishing()) {
            return;
        }
        detecting = false;
        finish();
        mManagerImpl.notifyDetectResult(errorCode, delta, new RenlaRelLiveLocalFileInfo());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_action_close) {
            // A tap while the dialog is showing is ignored. Detection pauses for as long as the
            // dialog is open.
            if (alertDialog == null || !alertDialog.isShowing()) {
                detecting = false;
                alertDialog = mDialogUtil.showQuitDialog(this);
            }
        } else if (id == R.id.tv_renlarel_dialog_left) {
            alertDialog.dismiss();
            // The dialog's left button closes it and lets frames be judged again.
            detecting = true;
        } else if (id == R.id.tv_renlarel_dialog_right) {
            alertDialog.dismiss();
            // The right button ends the run with USER_CANCEL and a null delta, where the other
            // endings pass a string.
            finishWithResult(ErrorCode.USER_CANCEL, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does the same as the close button and is consumed here.
            onClick(findViewById(R.id.ll_action_close));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Leaving the screen ends detection with GO_TO_BACKGROUND. */
    @Override
    public void onPause() {
        // Every pause ends the run, so returning from the background never resumes detection.
        cameraView.onPause();
        finishWithResult(ErrorCode.GO_TO_BACKGROUND, "");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending posts, including the 2 s camera check and queued results, so none of them
        // run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        CameraManager cameraManager = getPresenter().mCameraManager;
        if (cameraManager != null) {
            cameraManager.stop();
        }
        // The engine is released last, after the camera has been stopped.
        DetectEngineHolder.getInstance().stillDetect.release();
    }
}
