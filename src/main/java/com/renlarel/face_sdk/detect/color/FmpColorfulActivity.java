/*
 * Runs one flash liveness session on a portrait screen. Camera frames reach a native detector
 * under a lock on FlashNativeBridge.class, either through the worker task in onPreviewFrame or
 * pushed back through onFlashDetectResult, and each result goes into onFrame. onFrame turns the
 * detector's step into prompts, ring and ripple animations, analytics events, saved stills and
 * recordings. Frames are also posted to two encoder threads, videoHandler for the flash clip and
 * fullVideoHandler for the full local video, and the white-balance phase records its own clip. A
 * session ends through onFinishDetect, the timeout runnable, a camera error, a user quit or going
 * to the background. On the normal path, finishDetectCheck waits for four completion flags, packs
 * the saved files, builds the encrypted result in assembleResult and passes it to the shared
 * LivenessSession.
 */
package com.renlarel.face_sdk.detect.color;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlarel.action.fmp.liveness.lib.callback.IDetectStatusCallback;
import com.renlarel.action.fmp.liveness.lib.result.RenlaRelActionLivenessDetectResult;
import com.renlarel.action.fmp.liveness.lib.result.RenlaRelFMPLivenessDetectResult;
import com.renlarel.action.fmp.liveness.lib.result.RenlaRelFlashLivenessDetectResult;
import com.renlarel.face_sdk.AnimationEndListener;
import com.renlarel.face_sdk.AlphaOneUpdateListener;
import com.renlarel.face_sdk.FmpAnimatorEndListener;
import com.renlarel.face_sdk.CircleAlphaUpdater;
import com.renlarel.face_sdk.TwoCircleAlphaUpdater;
import com.renlarel.face_sdk.AltFrameProcessTask;
import com.renlarel.face_sdk.Analytics;
import com.renlarel.face_sdk.AvcVideoEncoder;
import com.renlarel.face_sdk.CameraManager;
import com.renlarel.face_sdk.CameraHelper;
import com.renlarel.face_sdk.CameraInterface;
import com.renlarel.face_sdk.CameraPreviewRenderer;
import com.renlarel.face_sdk.AnimationEndListener;
import com.renlarel.face_sdk.CircleOneUpdateListener;
import com.renlarel.face_sdk.FmpAnimatorEndListener;
import com.renlarel.face_sdk.CircleAnimatorUpdateListener;
import com.renlarel.face_sdk.ColorfulAnimationListener;
import com.renlarel.face_sdk.DelayedStartRunnable;
import com.renlarel.face_sdk.DetectMode;
import com.renlarel.face_sdk.DetectStep;
import com.renlarel.face_sdk.DetectWrapper;
import com.renlarel.face_sdk.DetectionConfig;
import com.renlarel.face_sdk.DetectorFactory;
import com.renlarel.face_sdk.DeviceUtil;
import com.renlarel.face_sdk.DialogUtil;
import com.renlarel.face_sdk.DisplayUtil;
import com.renlarel.face_sdk.ErrorCode;
import com.renlarel.face_sdk.AvcVideoEncoder;
import com.renlarel.face_sdk.FlashIconRunnable;
import com.renlarel.face_sdk.FrameProcessor;
import com.renlarel.face_sdk.FrameProcessTask;
import com.renlarel.face_sdk.FrameRotateRunnable;
import com.renlarel.face_sdk.HideIconRunnable;
import com.renlarel.face_sdk.LightSensorListener;
import com.renlarel.face_sdk.LivenessFileEncryptor;
import com.renlarel.face_sdk.LivenessPrefs;
import com.renlarel.face_sdk.LivenessSession;
import com.renlarel.face_sdk.LogBuffer;
import com.renlarel.face_sdk.FlashNativeBridge;
import com.renlarel.face_sdk.MediaEncoder;
import com.renlarel.face_sdk.Mp4Recorder;
import com.renlarel.face_sdk.OverlayController;
import com.renlarel.face_sdk.PrefsStore;
import com.renlarel.face_sdk.MediaEncoder;
import com.renlarel.face_sdk.R;
import com.renlarel.face_sdk.Mp4Recorder;
import com.renlarel.face_sdk.ResourceFileLocator;
import com.renlarel.face_sdk.AppContextHolder;
import com.renlarel.face_sdk.RetryCounter;
import com.renlarel.face_sdk.RiskConfigParser;
import com.renlarel.face_sdk.RotateFrameTask;
import com.renlarel.face_sdk.SettingsCache;
import com.renlarel.face_sdk.ColorShadeTask;
import com.renlarel.face_sdk.StartCircleAnimRunnable;
import com.renlarel.face_sdk.StringChunker;
import com.renlarel.face_sdk.TimeoutController;
import com.renlarel.face_sdk.VisibilityRunnable;
import com.renlarel.face_sdk.listener.RenlaRelLiveLocalFileInfo;
import com.renlarel.face_sdk.opengl.CameraGLSurfaceView;
import com.renlarel.face_sdk.result.RenlaRelLivenessFile;
import com.renlarel.face_sdk.view.color.CoverColorfulView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every callback this screen needs: preview frames from the GL renderer, the
 * TextureView surface for the legacy camera, camera result, EV and HD-image callbacks, and the
 * native detector's status callback. Most fields are written by one thread and read by another:
 * the UI thread, the worker, the two encoder threads and the encoder listeners.
 */
public class FmpColorfulActivity extends Activity implements CameraPreviewRenderer.PreviewFrameCallback,
        TextureView.SurfaceTextureListener, CameraInterface.ResultListener, CameraInterface.EvCallback,
        CameraInterface.ImageCallback, IDetectStatusCallback {
    /**
     * Static, so every instance shares it. loadNextText replaces it with the next entry of
     * textList, and initDetection passes both its length and its text to the native detector, so
     * it must be loaded before initDetector runs.
     */
    public static String colorSequence = "";
    public String promptText;
    public String bizToken;
    /**
     * Latest native result. It is set just before each onFrame call, by the worker task in
     * onPreviewFrame or by onFlashDetectResult, and onFrame reads it throughout.
     */
    public RenlaRelFlashLivenessDetectResult detectResult;
    public int failedFaceQualityID;
    public DialogUtil dialogUtil;
    public FrameProcessor flashSession;
    public int verticalCheckType;
    public String videoKey;
    /**
     * The characters of colorSequence as integers, rebuilt by loadNextText; a non-digit character
     * ends the fill early because the exception is caught around the whole loop.
     */
    public List<Integer> colorDigits;
    public int upperInfoFontSize;
    public String upperInfoText;
    /**
     * Set in initDetection as (frameInterval + minFrames + 1) times the length of colorSequence.
     */
    public int maxProgress;
    public LightSensorListener lightSensor;
    public String[] textList;
    public ResourceFileLocator iconLocator;
    public OverlayController overlayController;
    /**
     * The shared LivenessSession singleton; its appContext is where the biz token is read from for
     * most analytics events.
     */
    public LivenessSession resultCallback;
    public TextureView textureView;
    public CameraGLSurfaceView cameraView;
    public int tipsCount;
    public CoverColorfulView coverView;
    public ProgressBar progressBar;
    public long startTime;
    public ImageView bgCircleImage;
    public long flashEndTime;
    public ImageView closeIcon;
    public ImageView bgCircleLineImage;
    public ImageView poweredByIcon;
    public ImageView animationImage;
    public AnimatorSet circleAnimatorSet;
    public ImageView colorShadeImage;
    public Dialog dialog;
    public LinearLayout progressLayout;
    public LinearLayout closeLayout;
    public ValueAnimator circleAnimator1;
    public TextView tooBrightText;
    public ValueAnimator circleAnimator2;
    public TextView upperInfoView;
    public ValueAnimator circleAnimator3;
    public TextView tipsText;
    public ValueAnimator alphaAnimator1;
    public Mp4Recorder flashRecorder;
    public View.OnClickListener closeClickListener;
    public ValueAnimator alphaAnimator2;
    public Mp4Recorder localRecorder;
    public CameraHelper cameraHelper;
    public ValueAnimator alphaAnimator3;
    public Mp4Recorder mp4Recorder;
    public Handler mainHandler;
    public byte[] firstFrame;
    public DetectWrapper detectWrapper;
    public DetectionConfig config;
    public int detectParam;
    public TimeoutController timeoutController;
    public CameraManager cameraConfig;
    /**
     * Set when the legacy TextureView surface becomes available and cleared when it is destroyed.
     */
    public boolean surfaceReady = false;
    public Handler workerHandler = null;
    public Handler videoHandler = null;
    public Handler fullVideoHandler = null;
    /**
     * Stored through LivenessPrefs, sent with every analytics event, and mapped by
     * finishDetectCheck to the type name of packed files: 1 still, 2 active, 3 flash.
     */
    public int livenessType = 3;
    /**
     * Read in initDetection; the value 1 selects one analytics project name and any other value
     * selects the other.
     */
    public int platform = 0;
    /**
     * While this is false on step 0, and verticalCheckType isn't 2 and no timeout is active,
     * onPreviewFrame shows the hold-upright prompt and drops the frame. verticalCheckRunnable sets
     * it true two seconds after each entry into step 0 when verticalCheckType is 0.
     */
    public boolean verticalCheckDone = false;
    /**
     * Set as the session closes. onBackgroundExit and the quit confirmation check it so that they
     * report only once.
     */
    public boolean finishing = false;
    public String versionTag = "521";
    public float blinkThreshold = 0.8F;
    public float yawThreshold = 8.1F;
    public float pitchThreshold = 5.5F;
    public int textIndex = 0;
    /**
     * Seconds before errorRunnable fires. startDetect posts the runnable with a delay of
     * timeoutSeconds × 1000 ms, so the default 120 gives 120000 ms; initDetection overwrites it
     * with the config's maxFrameCount.
     */
    public int timeoutSeconds = 120;
    /**
     * Together with frameInterval this shapes each step-5 cycle in onFrame: the first minFrames
     * frames leave ringPending false, the next frameInterval frames set it, and then tipCounter
     * starts over.
     */
    public int minFrames = 3;
    public int frameInterval = 4;
    public int textLength = 10;
    /**
     * Number of flash samples at which queueRotatedFrame saves the last still; half of it, rounded
     * down, picks the middle still.
     */
    public long frameTarget = 40L;
    public int tipCounter = 0;
    public int flashFrameIndex = 0;
    /**
     * Last quality code logged as a fail_mirror event, so a code repeated over many frames is
     * logged once; -1 means nothing has been logged yet.
     */
    public int lastQualityID = -1;
    public int[] rgbValues = {0, 0, 0};
    /**
     * True until the first step-5 frame of an attempt. That frame stamps startTime, logs
     * start_flash_video and shows the colour shade; resetFlashState sets the flag back to true.
     */
    public boolean firstFlashFrame = true;
    public String tipsBuilder = "";
    /**
     * Keeps the step-2 ripple animators from being rebuilt on every frame while step 2 lasts.
     */
    public boolean animStarted = false;
    /**
     * Radii for the step-2 ripple, computed from the screen size when the animators are built and
     * zeroed by resetCircle.
     */
    public float radius = 0.0F;
    public float outerRadius = 0.0F;
    /**
     * Step of the frame being handled. It is volatile because it is written on the frame thread
     * and read by encoder listeners on other threads. It is -1 before the first handled frame and
     * after the user cancels quitting.
     */
    public volatile int curStep = -1;
    /**
     * Step of the previous frame; onFrame compares it with curStep so that step-entry work runs
     * once per change.
     */
    public int lastStep = -1;
    /**
     * Set by the worker task while a frame is inside the native detector; onPreviewFrame ignores
     * new frames while it is true.
     */
    public boolean processingFrame = false;
    /**
     * Once set, onFrame and onPreviewFrame ignore further frames. It is volatile because it is set
     * on the frame thread and checked by the camera callback.
     */
    public volatile boolean finished = false;
    public boolean pendingStop = false;
    public boolean busy = false;
    public boolean flashStarted = false;
    public boolean flashReady = false;
    /**
     * Reason code written into the result JSON. onFinishDetect sets it to 0 on success, 3002 when
     * the result is 1 and 3003 otherwise; onBackgroundExit also sets 3003.
     */
    public int failureReason = 0;
    /**
     * Outcome code read by reportResult and assembleResult: 0 passed, 1 timed out, 3 local video
     * missing, and anything else failure. It starts at -1 and is set from the native detect
     * result, by errorRunnable or by finishDetectCheck.
     */
    public int failedType = -1;
    /**
     * Sent to the native detector with each frame. onFrame sets it during the later part of each
     * step-5 cycle, and when it is set and a frame's face quality is 0 or 1, that frame goes into
     * the flash recording.
     */
    public boolean ringPending = false;
    /**
     * Detector progress from 0 to 1; onFrame multiplies it by 360 to get the cover's arc angle.
     */
    public float progress = 0.025F;
    public int circleColorIndex = 0;
    public int promptColor = 0;
    public int promptSize = 0;
    /**
     * Last EV reading from the camera, stored as 0 when the reading is positive infinity. It is
     * sent with every frame to the native detector and written into the result JSON.
     */
    public float readEv = 0.0F;
    /**
     * While holdFlag is true, the worker counts frames in holdCount and passes the flag to the
     * native detector; step 4, step 6 and resetCircle clear it.
     */
    public boolean holdFlag = false;
    public int holdCount = 0;
    public String projectName = "";
    public int upperFontColor = 0;
    /**
     * Taken from the config. Mode 1 enables both the full video and the saved stills, mode 2 the
     * video only (isVideoEnabled) and mode 3 the stills only (saveFrame). Each mode also needs a
     * non-empty videoKey.
     */
    public int localFileMode = 0;
    /**
     * When true, finishDetectCheck packs video files and image files into separate archives
     * instead of one.
     */
    public boolean videoSeparate = false;
    /**
     * Taken from the config's useFrontCamera. When true, a passed session also waits for an HD
     * image; when false, initDetection presets hdImageDone.
     */
    public boolean keepImage = false;
    public boolean hdImageDone = false;
    /**
     * HD image bytes that go into the encrypted result when imageMode is 1; the array stays empty
     * until onHdImage fills it.
     */
    public byte[] hdImageBytes = "".getBytes();
    /**
     * With mode 1 the HD image goes into the encrypted result as bytes; with mode 2 it is packed
     * as a file through hdFiles.
     */
    public int imageMode = 1;
    /**
     * Taken from the config's verboseLog. When true, finishDetectCheck fails the session with type
     * 3 if the full video is enabled but its file is missing.
     */
    public boolean localVideoCheck = false;
    /**
     * Set at the end of onDestroy so that a second call returns early.
     */
    public boolean destroyed = false;

    /**
     * Places the progress layout, the upper info text, the tips text and the guide image
     * relative to the cover view once it has been laid out.
     */
    public Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUpperInfo();
            coverView.getMCenterX();
            float centerY = coverView.getMCenterY();
            // progressSize / 2 is integer division and happens before the subtraction: a centre of
            // 900 and a size of 101 give a top margin of (int)(900 - 50) = 850.
            int progressSize = (int) getResources().getDimension(R.dimen.liveness_progress_maxsize);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0, (int) (centerY - progressSize / 2), 0, 0);
            progressLayout.setLayoutParams(params);

            CoverColorfulView cover = coverView;
            // The camera's width-to-height ratio sets the height of the preview area: a 640×480
            // preview in a 600 px wide area gives 1.3333 × 600 = 800 px. Only the top margin is
            // used below.
            int previewWidth = cameraHelper.previewWidth;
            int previewHeight = cameraHelper.previewHeight;
            cover.measurePreviewArea();
            float areaWidth = cover.previewAreaWidth;
            RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams((int) areaWidth,
                    (int) ((float) (previewWidth * 1.0 / previewHeight) * areaWidth));
            previewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            previewParams.setMargins(0, (int) cover.previewAreaTop, 0, 0);

            // The upper info text sits 16 dp plus 20 dp above the top of the preview area; at
            // density 3 that is 108 px above it.
            ViewGroup.MarginLayoutParams marginLayoutParams = (RelativeLayout.LayoutParams) upperInfoView.getLayoutParams();
            marginLayoutParams.setMargins(0, previewParams.topMargin - DisplayUtil.dpToPx(FmpColorfulActivity.this, 16.0F)
                    - DisplayUtil.dpToPx(FmpColorfulActivity.this, 20.0F), 0, 0);
            upperInfoView.setLayoutParams(marginLayoutParams);
            upperInfoView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams tipsParams = (RelativeLayout.LayoutParams) tipsText.getLayoutParams();
            tipsParams.topMargin = (int) coverView.getTipsY();
            tipsText.setLayoutParams(tipsParams);

            animationImage.setY(coverView.getImageY());
            animationImage.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posted on coverView with a 2000 ms delay each time step 0 is entered with verticalCheckType
     * 0. Any earlier post is removed first, so only the latest one runs. Once it runs,
     * onPreviewFrame passes frames on to the detector again.
     */
    public Runnable verticalCheckRunnable = new Runnable() {
        @Override
        public void run() {
            setVerticalCheckDone(FmpColorfulActivity.this, true);
        }
    };
    /**
     * Counts step-5 frames; even counts send the frame to the full video, so every other frame is
     * recorded there.
     */
    public int frameCounter = 0;
    /**
     * Time at which step 7 was entered. The value 0 means step 7 has not been entered yet, which
     * keeps the shade-hiding check in onFrame off.
     */
    public long whiteBalanceStartTime = 0L;
    /**
     * Incremented once per step-7 frame and passed to the camera's setWhiteBalance.
     */
    public int trackCount = 0;
    /**
     * Counts step-0 frames that want an exposure change. Only counts divisible by 5 move the
     * value, so over counts 0 to 10 it moves at 0, 5 and 10.
     */
    public long exposureCounter = 0L;
    /**
     * Frames queued for the flash recording in this attempt. queueRotatedFrame uses it to pick the
     * first, middle and last stills, and resetFlashState sets it back to zero.
     */
    public int sampleCount = 0;
    public int frameIndex = 0;
    /**
     * Set on the UI thread when reportResult starts. finishDetect holds its close until 500 ms
     * after this time; while it is still 0, the elapsed time is huge and the close happens at
     * once.
     */
    public long startMillis = 0L;
    /**
     * Cleared by assembleResult when the local flash video doesn't appear within waitForFile's
     * wait; the video is then left out of the result.
     */
    public boolean videoFileReady = true;
    /**
     * Set by errorRunnable so that the encoder listeners can complete the session even though
     * curStep is not 6.
     */
    public boolean timedOut = false;

    /**
     * Detection timeout.
     */
    public Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Dialog current = dialog;
                if (current != null) {
                    current.dismiss();
                }
                // failedType 1 makes reportResult choose LIVENESS_TIME_OUT, and onFinishDetect(1)
                // sets failureReason to 3002.
                failedType = 1;
                timedOut = true;
                // No HD image is taken after a timeout, so finishDetectCheck must not wait for one.
                hdImageDone = true;
                onFinishDetect(1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * When true, startDetect, startVideoRecording and startFlashRecording attach an
     * AvcVideoEncoder to their recorder, wired to one of the three listeners below.
     */
    public boolean useListeners = true;
    /**
     * Output path of the flash recorder, set when stopRecording stops it; assembleResult reads and
     * deletes this file.
     */
    public String localVideoPath = "";
    /**
     * Output path of the white-balance clip, set when step 7 ends; assembleResult sends its bytes
     * as the white-balance data.
     */
    public String imagePath = "";
    /**
     * Output path of the full local video, set by stopVideoProcessing and added to sessionFiles by
     * localVideoListener.
     */
    public String videoPath = "";

    /**
     * Only the release of the flash recorder's AvcVideoEncoder counts, and only when curStep is 6
     * or the session timed out. That release sets videoDone and re-checks completion. A release
     * during a retry, with curStep back at 0, is ignored.
     */
    public final MediaEncoder.Listener flashVideoListener = new MediaEncoder.Listener() {
        @Override
        public void onStarted(MediaEncoder spec) {
        }

        @Override
        public void onStopped(MediaEncoder spec) {
        }

        @Override
        public void onReleased(MediaEncoder spec) {
            if (spec instanceof AvcVideoEncoder && (curStep == 6 || timedOut)) {
                StringChunker.splitIntoChunks("onReleased: failedType=" + failedType + ", liveness_failure_reason="
                        + failureReason + ",curStep=" + curStep + ",lastStep=" + lastStep);
                setVideoDone(FmpColorfulActivity.this, true);
                finishDetectCheck();
            }
        }
    };
    public boolean videoDone = false;
    public boolean encodeFinished = false;
    public boolean whiteBalanceDone = false;
    public RenlaRelLiveLocalFileInfo localFileInfo = null;

    /**
     * Uses the same rule for the full local video. On a qualifying release it adds videoPath to
     * sessionFiles as a video entry, sets encodeFinished and re-checks completion.
     */
    public final MediaEncoder.Listener localVideoListener = new MediaEncoder.Listener() {
        @Override
        public void onStarted(MediaEncoder spec) {
        }

        @Override
        public void onStopped(MediaEncoder spec) {
        }

        @Override
        public void onReleased(MediaEncoder spec) {
            if (spec instanceof AvcVideoEncoder && (curStep == 6 || timedOut)) {
                sessionFiles.add(new RenlaRelLivenessFile(videoPath, "video", ""));
                setEncodeFinished(FmpColorfulActivity.this, true);
                finishDetectCheck();
            }
        }
    };

    /**
     * For the white-balance clip, completion is tied to onStopped with no step check, so any stop
     * sets whiteBalanceDone.
     */
    public final MediaEncoder.Listener whiteBalanceListener = new MediaEncoder.Listener() {
        @Override
        public void onStarted(MediaEncoder encoder) {
        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            setWhiteBalanceDone(FmpColorfulActivity.this, true);
            finishDetectCheck();
        }

        @Override
        public void onReleased(MediaEncoder encoder) {
        }
    };
    public String tempDir = "";
    /**
     * Stills and the full video collected for packing. onFrame clears the list on each re-entry
     * into step 0, so files from a failed attempt are not packed.
     */
    public List<RenlaRelLivenessFile> sessionFiles = new ArrayList<>();
    /**
     * Filled from sessionFiles by file type, and only when videoSeparate is set.
     */
    public List<RenlaRelLivenessFile> videoFiles = new ArrayList<>();
    public List<RenlaRelLivenessFile> imageFiles = new ArrayList<>();
    /**
     * Holds the HD image file when imageMode is 2; finishDetectCheck packs it into its own
     * archive.
     */
    public List<RenlaRelLivenessFile> hdFiles = new ArrayList<>();
    public String hdPath = null;
    /**
     * Set by assembleResult after it has already reported LIVENESS_FAILURE itself; reportResult
     * and onBackgroundExit then skip a second finishDetect.
     */
    private boolean failureReported = false;

    /**
     * Static setters like this one write a single field and return the value written.
     */
    public static boolean setEncodeFinished(FmpColorfulActivity activity, boolean value) {
        activity.encodeFinished = value;
        return value;
    }

    /**
     * Handles one detector result for one frame, on whichever thread delivered it. It first copies
     * step, quality and progress from detectResult. When the step has changed, it runs the
     * step-entry work; it then runs the per-frame work for the current step. The overlay mapping
     * below gives the step meanings: 0 look at mirror, 1 light EV, 2, 4 and 7 white balance, 3 too
     * bright, 5 flashing, 6 finish.
     */
    public final void onFrame(byte[] data, int width, int height, int rotation) {
        if (!finished) {
            // curStep is still -1 on the first handled frame and after the user cancels quitting,
            // and enter_mirror is logged at those points.
            if (this.curStep == -1) {
                Analytics.project = projectName;
                String token = bizToken;
                int liveness = livenessType;
                JSONObject object;
                try {
                    object = new JSONObject();
                    object.put("type", "track");
                    object.put("project", Analytics.project);
                    object.put("event_id", UUID.randomUUID().toString());
                    object.put("time", System.currentTimeMillis());
                    object.put("event", "enter_mirror");
                    JSONObject properties = new JSONObject();
                    properties.put("liveness", liveness);
                    properties.put("biz_token", token);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    object.put("properties", properties);
                    Analytics.lastEvent = "enter_mirror";
                } catch (JSONException e) {
                    e.printStackTrace();
                    object = null;
                }
                LogBuffer.enqueueLog(object);
            }
            detectResult.toString();
            this.curStep = detectResult.getCurrentStep();
            failedFaceQualityID = detectResult.getQualityResult();
            progress = detectResult.getProgress();
            // The face rectangle arrives as four ints, passed to the overlay in array order.
            if (overlayController != null) {
                int[] curFaceRect = detectResult.getCurFaceRect();
                overlayController.setFaceRect(curFaceRect[0], curFaceRect[1], curFaceRect[2], curFaceRect[3]);
            }
            // hide the color shade once the white balance phase has lasted long enough
            if (this.whiteBalanceStartTime != 0L
                    && System.currentTimeMillis() - this.whiteBalanceStartTime > LivenessPrefs.getWhiteBalanceLoadingDuration(this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        colorShadeImage.setVisibility(View.GONE);
                    }
                });
            }

            // step changed: update the prompt UI and report
            if (this.curStep != this.lastStep) {
                if (overlayController != null) {
                    DetectStep stepType = DetectStep.DetectStepLookMirror;
                    // Any step not listed here, 0 included, keeps DetectStepLookMirror.
                    switch (this.curStep) {
                        case 1:
                            stepType = DetectStep.DetectStepLightEV;
                            break;
                        case 2:
                        case 4:
                        case 7:
                            stepType = DetectStep.DetectStepWhiteBalance;
                            break;
                        case 3:
                            stepType = DetectStep.DetectStepTooBright;
                            break;
                        case 5:
                            stepType = DetectStep.DetectStepFlashing;
                            break;
                        case 6:
                            stepType = DetectStep.DetectStepFinish;
                            break;
                        default:
                            break;
                    }
                    overlayController.setStep(stepType.ordinal());
                }
                runOnUiThread(new VisibilityRunnable(this, this.curStep));
                // Leaving step 7 ends the white-balance clip. Its path is kept in imagePath, and
                // assembleResult later reads that file as the white-balance bytes.
                if (this.lastStep == 7 && LivenessPrefs.isWhiteBalance(this)) {
                    // white balance recording is over, keep the output file
                    try {
                        Mp4Recorder recorder = this.mp4Recorder;
                        if (recorder != null) {
                            recorder.release();
                            imagePath = this.mp4Recorder.outputPath;
                            this.mp4Recorder = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A return to step 0 restarts the attempt, and the previous step tells what
                // failed.
                if (this.curStep == 0) {
                    int previous = this.lastStep;
                    // Coming from step 5 means the flash attempt failed. Flash visuals and
                    // counters are reset, the failure is logged with its face-quality detail, and
                    // both recordings are stopped with false, so no result is reported.
                    if (previous == 5) {
                        resetFlashState();
                        resetCircle();
                        runOnUiThread(new FlashIconRunnable(this));
                        String uuid = UUID.randomUUID().toString();
                        detectResult.isChangeBadImage();
                        Analytics.project = projectName;
                        Analytics instance = Analytics.InstanceHolder.instance;
                        LogBuffer.enqueueLog(instance.buildEvent("fail_flash_video", bizToken, livenessType,
                                failedFaceQualityID, uuid, detectResult.getFailedFaceQuality()));
                        Analytics.project = projectName;
                        LogBuffer.enqueueLog(instance.buildTrackEvent("enter_mirror", bizToken, livenessType));
                        stopRecording(false);
                        stopVideoProcessing(false);
                        updateFlashState(this.curStep);
                    } else if (previous == 1) {
                        String uuid = UUID.randomUUID().toString();
                        Analytics.project = projectName;
                        Analytics instance = Analytics.InstanceHolder.instance;
                        LogBuffer.enqueueLog(instance.buildEvent("failed_ev", bizToken, livenessType,
                                failedFaceQualityID, uuid, detectResult.getFailedFaceQuality()));
                        Analytics.project = projectName;
                        LogBuffer.enqueueLog(instance.buildTrackEvent("enter_mirror", bizToken, livenessType));
                    }
                    sessionFiles.clear();
                    // For verticalCheckType 0, the upright check runs again: the flag is cleared
                    // and the 2000 ms runnable is posted again.
                    if (verticalCheckType == 0) {
                        coverView.removeCallbacks(this.verticalCheckRunnable);
                        verticalCheckDone = false;
                        coverView.postDelayed(this.verticalCheckRunnable, 2000L);
                    }
                    cancelAnimators();
                    resetCircle();
                    // Skipped on the very first entry into step 0, when lastStep is still -1.
                    if (this.lastStep != -1) {
                        OverlayController controller = overlayController;
                        if (controller != null) {
                            controller.reset();
                        }
                    }
                } else if (this.curStep == 7) {
                    this.whiteBalanceStartTime = System.currentTimeMillis();
                } else if (this.curStep == 1) {
                    Analytics.project = projectName;
                    Analytics instance = Analytics.InstanceHolder.instance;
                    LogBuffer.enqueueLog(instance.buildTrackEvent("pass_mirror", bizToken, livenessType));
                    Analytics.project = projectName;
                    LogBuffer.enqueueLog(instance.buildTrackEvent("enter_ev", bizToken, livenessType));
                } else if (this.curStep == 3) {
                    Analytics.project = projectName;
                    String token = bizToken;
                    int liveness = livenessType;
                    JSONObject object;
                    try {
                        object = new JSONObject();
                        object.put("type", "track");
                        object.put("project", Analytics.project);
                        object.put("event_id", UUID.randomUUID().toString());
                        object.put("time", System.currentTimeMillis());
                        object.put("event", "enter_bright_wait");
                        JSONObject properties = new JSONObject();
                        properties.put("liveness", liveness);
                        properties.put("biz_token", token);
                        properties.put("try_times", 0);
                        properties.put("index", ++Analytics.eventIndex);
                        object.put("properties", properties);
                        Analytics.lastEvent = "enter_bright_wait";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        object = null;
                    }
                    LogBuffer.enqueueLog(object);
                } else if (this.curStep == 5) {
                    if (this.lastStep == 1) {
                        Analytics.project = projectName;
                        String token = bizToken;
                        int liveness = livenessType;
                        JSONObject object;
                        try {
                            object = new JSONObject();
                            object.put("type", "track");
                            object.put("project", Analytics.project);
                            object.put("event_id", UUID.randomUUID().toString());
                            object.put("time", System.currentTimeMillis());
                            object.put("event", "pass_ev");
                            JSONObject properties = new JSONObject();
                            properties.put("liveness", liveness);
                            properties.put("biz_token", token);
                            properties.put("try_times", 0);
                            properties.put("index", ++Analytics.eventIndex);
                            object.put("properties", properties);
                            Analytics.lastEvent = "pass_ev";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            object = null;
                        }
                        LogBuffer.enqueueLog(object);
                    }
                    flashStarted = true;
                    flashReady = true;
                }
                // Updating lastStep here makes the block above run once per step change.
                this.lastStep = this.curStep;
            }

            // Per-frame work for the current step begins here.
            if (this.curStep == 0) {
                runOnUiThread(new FlashIconRunnable(this));
                setTooBrightVisible(View.GONE);
                resetCircle();
                int qualityResult = detectResult.getQualityResult();
                exposure: {
                    // too dark (5) or too bright (6): step the exposure compensation
                    if ((qualityResult == 5 || qualityResult == 6) && cameraView != null && config.rotation == 1) {
                        try {
                            // The camera returns [current, max, min]. With current 2, max 4, min
                            // -4 and quality 6, an adjusting frame lowers the value to 1.
                            int[] range = cameraConfig.camera.getExposureCompensation();
                            int exposureValue = range[0];
                            int maxExposure = range[1];
                            int minExposure = range[2];
                            if (qualityResult == 6) {
                                if (exposureValue > minExposure) {
                                    if (exposureCounter++ % 5L == 0L) {
                                        exposureValue--;
                                        cameraConfig.camera.setExposureCompensation(exposureValue);
                                    }
                                    // break exposure skips showQualityTip while the exposure is
                                    // still moving. At the limit, the counter resets and the tip
                                    // is shown.
                                    break exposure;
                                }
                                exposureCounter = 0L;
                            } else if (qualityResult == 5) {
                                if (exposureValue < maxExposure) {
                                    if (exposureCounter++ % 5L == 0L) {
                                        exposureValue++;
                                        cameraConfig.camera.setExposureCompensation(exposureValue);
                                    }
                                    break exposure;
                                }
                                exposureCounter = 0L;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    showQualityTip(qualityResult);
                }
                updateFlashState(this.curStep);
                // Logs codes 1 to 12 and 15, and only when the code differs from the one last
                // logged; codes are shown to the user but not logged again while they repeat.
                if ((qualityResult > 0 && qualityResult < 13 || qualityResult == 15) && lastQualityID != qualityResult) {
                    lastQualityID = qualityResult;
                    String eventId = UUID.randomUUID().toString();
                    Analytics.project = projectName;
                    String token = bizToken;
                    int liveness = livenessType;
                    String failedFaceQuality = detectResult.getFailedFaceQuality();
                    JSONObject object;
                    try {
                        object = new JSONObject();
                        object.put("type", "track");
                        object.put("project", Analytics.project);
                        object.put("event_id", eventId);
                        object.put("time", System.currentTimeMillis());
                        // The quality code indexes Analytics.qualityNames directly to build the
                        // event name.
                        object.put("event", "fail_mirror:" + Analytics.qualityNames[qualityResult]);
                        JSONObject properties = new JSONObject();
                        properties.put("biz_token", token);
                        properties.put("liveness", liveness);
                        properties.put("try_times", 0);
                        properties.put("index", ++Analytics.eventIndex);
                        if (!TextUtils.isEmpty(failedFaceQuality)) {
                            properties.put("image_quality_param", new JSONObject(failedFaceQuality));
                        }
                        object.put("properties", properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        object = null;
                    }
                    LogBuffer.enqueueLog(object);
                    detectResult.isChangeBadImage();
                }
            } else if (this.curStep == 7) {
                // Each white-balance frame passes a rising count to the camera.
                cameraConfig.camera.setWhiteBalance(++trackCount);
                // Once the record duration from LivenessPrefs has passed, white balance is
                // switched off in the wrapper, but the clip goes on receiving frames while the
                // step lasts.
                if (System.currentTimeMillis() - this.whiteBalanceStartTime > LivenessPrefs.getWhiteBalanceRecordDuration(this)) {
                    detectWrapper.setWhiteBalanceEnabled(false);
                }
                if (LivenessPrefs.isWhiteBalance(this)) {
                    Mp4Recorder recorder = this.mp4Recorder;
                    if (recorder != null) {
                        // Frames are turned upright before encoding: a rotation of 270 becomes
                        // (360 - 270) % 360 = 90, and 0 stays 0.
                        recorder.queueSample(PrefsStore.rotate(data, cameraConfig.width, cameraConfig.height, (360 - rotation) % 360));
                    }
                }
            } else if (this.curStep == 5) {
                // Step 5: the flash sequence is running.
                runOnUiThread(new HideIconRunnable(this));
                setTooBrightVisible(View.GONE);
                resetCircle();
                // Only even counts, 0, 2, 4 and so on, send the frame to the full video, and only
                // when the full video is enabled.
                if (frameCounter++ % 2 == 0 && isVideoEnabled()) {
                    fullVideoHandler.post(new RotateFrameTask(this, data, rotation));
                }
                int quality = failedFaceQualityID;
                // A frame joins the flash clip when the previous frame raised ringPending and this
                // frame's quality is 0 or 1. The flag is cleared first, so one raise queues one
                // frame.
                if ((quality == 0 || quality == 1) && ringPending) {
                    ringPending = false;
                    queueRotatedFrame(data, rotation);
                }
                updateFlashState(this.curStep);
                coverView.setTipsColor(-1);
                showTips(getResources().getString(AppContextHolder.getInstance(this)
                        .getStringId(getString(R.string.key_liveness_home_promptStayStill_text))));
                if (firstFlashFrame) {
                    firstFlashFrame = false;
                    startTime = System.currentTimeMillis();
                    Analytics.project = projectName;
                    String token = LivenessPrefs.getBizToken(resultCallback.appContext);
                    int liveness = livenessType;
                    JSONObject object;
                    try {
                        object = new JSONObject();
                        object.put("type", "track");
                        object.put("project", Analytics.project);
                        object.put("event_id", UUID.randomUUID().toString());
                        object.put("time", System.currentTimeMillis());
                        object.put("event", "start_flash_video");
                        JSONObject properties = new JSONObject();
                        properties.put("liveness", liveness);
                        properties.put("biz_token", token);
                        properties.put("try_times", 0);
                        properties.put("index", ++Analytics.eventIndex);
                        object.put("properties", properties);
                        Analytics.lastEvent = "start_flash_video";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        object = null;
                    }
                    LogBuffer.enqueueLog(object);
                    runOnUiThread(new ColorShadeTask(this));
                }
                // With minFrames 3 and frameInterval 4, frames 1 to 3 of a cycle leave ringPending
                // false. Frames 4 to 7 set it and append tipsCount to tipsBuilder. At 7 the
                // counter resets and the colour shade runs again.
                if (++tipCounter > minFrames) {
                    ringPending = true;
                    tipsBuilder = tipsBuilder + tipsCount;
                } else {
                    ringPending = false;
                }
                if (tipCounter == frameInterval + minFrames) {
                    tipCounter = 0;
                    runOnUiThread(new ColorShadeTask(this));
                }
                // The arc follows progress: 0.25 gives 90 degrees.
                updateCover(progress * 360.0F, -1);
            } else if (this.curStep == 1) {
                resetCircle();
                // Step 1 passes this activity to the camera for capture results; EV readings
                // arrive through onEvValue.
                cameraConfig.camera.postCaptureResult(this);
                setTooBrightVisible(View.GONE);
            } else if (this.curStep == 2) {
                coverView.setCircleAnimationTips(getResources()
                        .getString(AppContextHolder.getInstance(this).getStringId(getString(R.string.key_liveness_home_promptStayStill_text))));
                // The ripple animators are built once per attempt; setAnimStarted and
                // resetCircle's callers decide when they can be built again.
                if (!animStarted) {
                    int screenWidth = DisplayUtil.realScreenWidth;
                    int screenHeight = DisplayUtil.realScreenHeight;
                    // The radius reaches from the centre, at 37% of the screen height, to a
                    // corner. On 1080×2340 that is sqrt(540² + 865.8²) ≈ 1020.4, and outerRadius
                    // is 1.25 times that, ≈ 1275.5. screenWidth / 2 is integer division.
                    float maxRadius = (float) Math.sqrt(Math.pow(screenWidth / 2, 2.0) + Math.pow(screenHeight * 0.37F, 2.0));
                    radius = maxRadius;
                    outerRadius = 10.0F * maxRadius / 8.0F;
                    animStarted = true;
                    circleAnimator1 = ValueAnimator.ofFloat(0.0F, maxRadius);
                    circleAnimator1.setDuration(1800L);
                    circleAnimator1.setRepeatCount(0);
                    circleAnimator1.setInterpolator(new LinearInterpolator());
                    circleAnimator1.addUpdateListener(new CircleOneUpdateListener(this));
                    circleAnimator1.addListener(new AnimationEndListener(this));
                    circleAnimator2 = ValueAnimator.ofFloat(0.0F, radius);
                    circleAnimator2.setDuration(1800L);
                    circleAnimator2.setRepeatCount(0);
                    circleAnimator2.setInterpolator(new LinearInterpolator());
                    circleAnimator2.addUpdateListener(new ColorfulAnimationListener(this));
                    circleAnimator2.addListener(new AnimationEndListener(this));
                    circleAnimator3 = ValueAnimator.ofFloat(0.0F, outerRadius);
                    circleAnimator3.setDuration(1800L);
                    circleAnimator3.setRepeatCount(0);
                    circleAnimator3.setInterpolator(new LinearInterpolator());
                    circleAnimator3.addUpdateListener(new CircleAnimatorUpdateListener(this));
                    circleAnimator3.addListener(new FmpAnimatorEndListener(this));
                    alphaAnimator1 = ValueAnimator.ofInt(255, 0);
                    alphaAnimator1.setDuration(1800L);
                    alphaAnimator1.setRepeatCount(0);
                    alphaAnimator1.setInterpolator(new LinearInterpolator());
                    alphaAnimator1.addUpdateListener(new AlphaOneUpdateListener(this));
                    alphaAnimator1.addListener(new AnimationEndListener(this));
                    alphaAnimator2 = ValueAnimator.ofInt(255, 0);
                    alphaAnimator2.setDuration(1800L);
                    alphaAnimator2.setRepeatCount(0);
                    alphaAnimator2.setInterpolator(new LinearInterpolator());
                    alphaAnimator2.addUpdateListener(new TwoCircleAlphaUpdater(this));
                    alphaAnimator2.addListener(new AnimationEndListener(this));
                    alphaAnimator3 = ValueAnimator.ofInt(255, 0);
                    alphaAnimator3.setDuration(1800L);
                    alphaAnimator3.setRepeatCount(0);
                    alphaAnimator3.setInterpolator(new LinearInterpolator());
                    alphaAnimator3.addUpdateListener(new CircleAlphaUpdater(this));
                    alphaAnimator3.addListener(new FmpAnimatorEndListener(this));
                    // Timeline: circle 1 and alpha 1 start at once, circle 2 and alpha 2 after 300
                    // ms, and circle 3 and alpha 3 after 700 ms. Each runs 1800 ms, so the set
                    // ends at 2500 ms.
                    circleAnimatorSet = new AnimatorSet();
                    circleAnimatorSet.play(circleAnimator1);
                    circleAnimatorSet.play(circleAnimator2).after(300L);
                    circleAnimatorSet.play(circleAnimator3).after(700L);
                    circleAnimatorSet.play(alphaAnimator1);
                    circleAnimatorSet.play(alphaAnimator2).after(300L);
                    circleAnimatorSet.play(alphaAnimator3).after(700L);
                    runOnUiThread(new StartCircleAnimRunnable(this));
                }
                setTooBrightVisible(View.GONE);
            } else if (this.curStep == 4) {
                ringPending = false;
                holdFlag = false;
            } else if (this.curStep == 3) {
                // too bright
                runOnUiThread(new SetTextRunnable(this, ""));
                // Flash state, animators and ring are cleared so that the next flash attempt
                // starts from nothing.
                resetFlashState();
                cancelAnimators();
                resetCircle();
                setTooBrightVisible(View.VISIBLE);
            } else {
                // Set first so that frames still in flight are ignored from here on.
                finished = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                });
                holdFlag = false;
                // The last frame is queued, which can bring sampleCount to frameTarget and save
                // the last still.
                queueRotatedFrame(data, rotation);
                if (isVideoEnabled()) {
                    fullVideoHandler.post(new RotateFrameTask(this, data, rotation));
                }
                failedType = detectResult.getDetectResult();
                Analytics.project = projectName;
                Analytics instance = Analytics.InstanceHolder.instance;
                LogBuffer.enqueueLog(instance.buildTrackEvent("pass_flash_video", bizToken, livenessType));
                // On a pass with keepImage, the camera is asked for an HD image and onHdImage
                // finishes the job. On a pass without it, pass_liveness is logged now.
                if (failedType == 0) {
                    if (keepImage) {
                        Analytics.project = projectName;
                        LogBuffer.enqueueLog(instance.buildTrackEvent("enter_hd_image",
                                LivenessPrefs.getBizToken(resultCallback.appContext), livenessType));
                        cameraConfig.camera.setImageListener(this);
                        // A rotation of 90 gives 360 - 90 = 270, and for 90 or 270 the width and
                        // height swap: 640×480 becomes 480×640.
                        int hdRotation = (360 - rotation) % 360;
                        byte[] imageBytes = PrefsStore.rotate(data, width, height, hdRotation);
                        if (hdRotation == 90 || hdRotation == 270) {
                            int tempSize = height;
                            height = width;
                            width = tempSize;
                        }
                        runOnUiThread(new FrameRotateRunnable(this, imageBytes, width, height));
                    } else {
                        Analytics.project = projectName;
                        LogBuffer.enqueueLog(instance.buildTrackEvent("pass_liveness",
                                LivenessPrefs.getBizToken(resultCallback.appContext), livenessType));
                    }
                } else {
                    // On failure no HD image is taken, so finishDetectCheck must not wait for one.
                    hdImageDone = true;
                    Analytics.project = projectName;
                    LogBuffer.enqueueLog(instance.buildTrackEvent("fail_liveness:time_out", bizToken, livenessType));
                }
                flashEndTime = System.currentTimeMillis();
                onFinishDetect(failedType);
                // The timeout is cancelled once detection has ended on its own.
                try {
                    View cover = coverView;
                    if (cover != null) {
                        cover.removeCallbacks(errorRunnable);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs the failure and closes with DEVICE_NOT_SUPPORT and no result string.
     */
    @Override
    public void onCameraNotSupported() {
        Analytics.project = projectName;
        ErrorCode code = ErrorCode.DEVICE_NOT_SUPPORT;
        String token = bizToken;
        int liveness = livenessType;
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("type", "track");
            object.put("project", Analytics.project);
            object.put("event_id", UUID.randomUUID().toString());
            object.put("time", System.currentTimeMillis());
            object.put("event", "fail_liveness:DEVICE_NOT_SUPPORT");
            JSONObject properties = new JSONObject();
            properties.put("liveness", liveness);
            properties.put("biz_token", token);
            properties.put("try_times", 0);
            properties.put("index", ++Analytics.eventIndex);
            object.put("properties", properties);
            Analytics.lastEvent = "fail_liveness:DEVICE_NOT_SUPPORT";
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        LogBuffer.enqueueLog(object);
        finishDetect(code, null);
    }

    /**
     * Maps failedType to an error code, builds the encrypted result with assembleResult and
     * finishes. waitForVideo is passed through to let assembleResult wait for the flash video
     * file.
     */
    public final void reportResult(boolean waitForVideo) {
        String result = "";
        try {
            // Stamped on the UI thread, so finishDetect's 500 ms minimum counts from when the UI
            // thread runs this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startMillis = System.currentTimeMillis();
                }
            });
            int type = failedType;
            ErrorCode code;
            if (type == 1) {
                code = ErrorCode.LIVENESS_TIME_OUT;
            } else if (type == 0) {
                code = ErrorCode.LIVENESS_FINISH;
            } else if (type == 3) {
                code = ErrorCode.VIDEO_RECORD_FAIL;
            } else {
                code = ErrorCode.LIVENESS_FAILURE;
            }
            result = assembleResult(waitForVideo, code);
            // If assembleResult already reported a failure itself, a second finishDetect is
            // skipped.
            if (!failureReported) {
                finishDetect(code, result);
            }
        } catch (Exception e) {
            finishDetect(ErrorCode.LIVENESS_FAILURE, result);
            e.printStackTrace();
        }
    }

    /**
     * Once every recording and the HD image are done, packs the collected files and reports the result.
     */
    public final void finishDetectCheck() {
        // Locked on the activity because the encoder listeners and onHdImage call this from
        // different threads; files are packed and reported once per passing check.
        synchronized (this) {
            // videoDone comes from flashVideoListener. encodeFinished comes from
            // localVideoListener, or is preset when the full video is off. whiteBalanceDone comes
            // from whiteBalanceListener, or is preset without white balance. hdImageDone comes
            // from onHdImage, or is preset when no HD image is taken.
            if (videoDone && encodeFinished && whiteBalanceDone && hdImageDone) {
                File livenessDir = new File(getFilesDir(), "livenessFile");
                String typeName = "";
                int type = livenessType;
                if (type == 1) {
                    typeName = "still";
                } else if (type == 2) {
                    typeName = "active";
                } else if (type == 3) {
                    typeName = "flash";
                }
                try {
                    // With the local video check on and the full video enabled, a missing video
                    // file turns the result into type 3 and skips packing.
                    if (localVideoCheck && isVideoEnabled() && !PrefsStore.fileExists(videoPath)) {
                        failedType = 3;
                        Analytics.project = projectName;
                        String token = LivenessPrefs.getBizToken(resultCallback.appContext);
                        int liveness = livenessType;
                        JSONObject object;
                        try {
                            object = new JSONObject();
                            object.put("type", "track");
                            object.put("project", Analytics.project);
                            object.put("event_id", UUID.randomUUID().toString());
                            object.put("time", System.currentTimeMillis());
                            object.put("event", "local_video_detect_fail");
                            JSONObject properties = new JSONObject();
                            properties.put("liveness", liveness);
                            properties.put("biz_token", token);
                            properties.put("try_times", 0);
                            properties.put("index", ++Analytics.eventIndex);
                            object.put("properties", properties);
                            Analytics.lastEvent = "local_video_detect_fail";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            object = null;
                        }
                        LogBuffer.enqueueLog(object);
                        reportResult(true);
                        return;
                    }
                } catch (Throwable e) {
                    // fall through to packing the files
                }
                List<RenlaRelLivenessFile> files = sessionFiles;
                List<RenlaRelLivenessFile> hdList = hdFiles;
                // Packing runs when any session file or HD file exists; otherwise localFileInfo
                // stays null.
                if ((files != null && files.size() > 0) || (hdList != null && hdList.size() > 0)) {
                    localFileInfo = new RenlaRelLiveLocalFileInfo();
                    if (LivenessSession.SingletonHolder.instance.reportHdSize) {
                        int[] hdSize = LivenessPrefs.getLivenessConfig(this).previewSize;
                        // Recorded as width*height, for example 1920*1080.
                        localFileInfo.setImageHDSize(hdSize[0] + "*" + hdSize[1]);
                    }
                    if (sessionFiles.size() > 0) {
                        if (videoSeparate) {
                            for (RenlaRelLivenessFile file : sessionFiles) {
                                ("video".equals(file.getFileType()) ? videoFiles : imageFiles).add(file);
                            }
                            if (videoFiles.size() > 0) {
                                File packed = LivenessFileEncryptor.encryptFiles(typeName, videoFiles,
                                        livenessDir.getAbsolutePath(), "liveness_video_file.acme", videoKey);
                                if (packed != null) {
                                    localFileInfo.setVideoFilePath(packed.getAbsolutePath());
                                }
                            }
                            if (imageFiles.size() > 0) {
                                File packed = LivenessFileEncryptor.encryptFiles(typeName, imageFiles,
                                        livenessDir.getAbsolutePath(), "liveness_image_file.acme", videoKey);
                                if (packed != null) {
                                    localFileInfo.setImageFilePath(packed.getAbsolutePath());
                                }
                            }
                        } else {
                            File packed = LivenessFileEncryptor.encryptFiles(typeName, sessionFiles,
                                    livenessDir.getAbsolutePath(), "liveness_file.acme", videoKey);
                            if (packed != null) {
                                localFileInfo.setFilePath(packed.getAbsolutePath());
                            }
                        }
                        // Source files are deleted after packing, whether or not packing returned
                        // a file.
                        for (RenlaRelLivenessFile file : sessionFiles) {
                            File source = new File(file.getPath());
                            if (source.exists()) {
                                source.delete();
                            }
                        }
                    }
                    if (hdFiles.size() > 0) {
                        File packed = LivenessFileEncryptor.encryptFiles(typeName, hdFiles,
                                livenessDir.getAbsolutePath(), "liveness_imageHD_file.acme", videoKey);
                        if (packed != null) {
                            localFileInfo.setImageHDFilePath(packed.getAbsolutePath());
                        }
                        for (RenlaRelLivenessFile file : hdFiles) {
                            File source = new File(file.getPath());
                            if (source.exists()) {
                                source.delete();
                            }
                        }
                    }
                }
                // The result is reported even when there was nothing to pack.
                reportResult(true);
            }
        }
    }

    /**
     * Turns a quality code into a grey prompt. Codes 4 to 13 and 15 have their own prompts; 1 to
     * 3, 14 and any unlisted code get the frontal-face prompt. Each key is a resource name that
     * AppContextHolder resolves to the displayed string.
     */
    public final void showQualityTip(int qualityResult) {
        int tipKey;
        if (1 != qualityResult && 2 != qualityResult && 3 != qualityResult) {
            if (4 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptFaceErea_text;
            } else if (5 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptBrighter_text;
            } else if (6 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptDarker_text;
            } else if (7 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptCloser_text;
            } else if (8 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptFurther_text;
            } else if (9 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptNoBacklighting_text;
            } else if (10 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptFrontalFaceInBoundingBox_text;
            } else if (11 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptNoEyesOcclusion_text;
            } else if (12 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptNoMouthOcclusion_text;
            } else if (13 == qualityResult) {
                tipKey = R.string.key_liveness_home_promptStayStill_text;
            } else if (15 == qualityResult) {
                tipKey = R.string.key_livenessHomePromptMultiplayerText;
            } else {
                tipKey = R.string.key_liveness_home_promptFrontalFace_text;
            }
        } else {
            tipKey = R.string.key_liveness_home_promptFrontalFace_text;
        }
        Resources resources = getResources();
        AppContextHolder resolver = AppContextHolder.getInstance(this);
        promptText = resources.getString(resolver.getStringId(getString(tipKey)));
        int tipsColor = Color.parseColor("#666666");
        coverView.setTipsColor(tipsColor);
        showTips(promptText);
    }

    /**
     * Reports the session as failed because the app went to the background, with failureReason
     * 3003. It builds the result without waiting for video and closes the activity. The finishing
     * flag makes repeat calls do nothing.
     */
    public final void onBackgroundExit() {
        if (!finishing) {
            finishing = true;
            Analytics.project = projectName;
            String token = bizToken;
            int liveness = livenessType;
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("type", "track");
                object.put("project", Analytics.project);
                object.put("event_id", UUID.randomUUID().toString());
                object.put("time", System.currentTimeMillis());
                object.put("event", "fail_liveness:go_to_background");
                JSONObject properties = new JSONObject();
                properties.put("liveness", liveness);
                properties.put("biz_token", token);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                object.put("properties", properties);
                Analytics.lastEvent = "fail_liveness:go_to_background";
            } catch (JSONException e) {
                e.printStackTrace();
                object = null;
            }
            LogBuffer.enqueueLog(object);
            failureReason = 3003;
            ErrorCode code = ErrorCode.GO_TO_BACKGROUND;
            String result = assembleResult(false, code);
            if (!failureReported) {
                finishDetect(code, result);
            }
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Prepares a session. It clears and recreates the temp folder, reads the config and intent
     * extras, checks the config, starts the native detector with the models and the colour
     * sequence, and starts the encoder threads. Any failure of these steps closes the activity
     * with an error code. Called from onCreate after cameraConfig is set, because it reads
     * cameraConfig's source.
     */
    public final void initDetection() {
        LivenessPrefs.setLivenessType(this, livenessType);
        // Files from an earlier session are removed before the folder is recreated.
        File tempFolder = new File(getFilesDir(), ".tempfiles");
        if (tempFolder.exists()) {
            PrefsStore.deleteFile(tempFolder);
        }
        tempFolder.mkdirs();
        tempDir = tempFolder.getAbsolutePath();
        // Message 0, sent by onCameraReady, starts detection after the camera is ready and sizes
        // the camera view. Other messages are ignored.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what != 0) {
                    return;
                }
                FmpColorfulActivity activity = FmpColorfulActivity.this;
                activity.mainHandler.postDelayed(new DelayedStartRunnable(activity), 3000L);
                activity.startDetect();
                int screenWidth = DisplayUtil.realScreenWidth;
                int screenHeight = DisplayUtil.realScreenHeight;
                // With a 1080×2340 screen at density 3: size = 626 + 36 = 662, top = (int)(865.8 -
                // 331 - 90) = 444, and height = (int)(662 × 1.3333334) = 882.
                int size = (int) (screenWidth * 0.58F) + DisplayUtil.dpToPx(activity, 12.0F);
                int top = (int) (screenHeight * 0.37 - size / 2 - DisplayUtil.dpToPx(activity, 30.0F));
                // 3:4 preview
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, (int) (size * 1.3333334F));
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.setMargins(0, top, 0, 0);
                activity.cameraView.setLayoutParams(layoutParams);
                activity.cameraView.setVisibility(View.VISIBLE);
            }
        };
        timeoutController = new TimeoutController(this);
        dialogUtil = new DialogUtil(this);
        resultCallback = LivenessSession.SingletonHolder.instance;
        videoKey = getIntent().getStringExtra("videoKey");
        verticalCheckType = getIntent().getIntExtra("verticalCheckType", 0);
        bizToken = LivenessPrefs.getBizToken(resultCallback.appContext);
        this.config = LivenessPrefs.getLivenessConfig(resultCallback.appContext);
        platform = LivenessPrefs.getPlatform(resultCallback.appContext);
        localFileMode = this.config.localFileMode;
        // Without the full video, no local-video release will come, so that flag is preset.
        if (!isVideoEnabled()) {
            encodeFinished = true;
        }
        projectName = platform == 1 ? "liveness-sdk" : "AcmeProject";
        DetectionConfig detectionConfig = this.config;
        frameInterval = detectionConfig.frameInterval;
        textList = detectionConfig.actionNames;
        minFrames = detectionConfig.minFrames;
        blinkThreshold = detectionConfig.blinkThreshold;
        versionTag = detectionConfig.versionTag;
        yawThreshold = detectionConfig.yawThreshold;
        pitchThreshold = detectionConfig.pitchThreshold;
        detectParam = detectionConfig.colorMode;
        // The timeout in seconds comes from the config field maxFrameCount.
        timeoutSeconds = detectionConfig.maxFrameCount;
        String colorConfig = detectionConfig.versionTag;
        videoSeparate = LivenessPrefs.isLivenessVideoSeparate(this);
        keepImage = this.config.useFrontCamera;
        if (!keepImage) {
            hdImageDone = true;
        }
        imageMode = LivenessPrefs.getLivenessConfig(this).orientation;
        // Closes with GET_CONFIG_FAIL when frameInterval is 0, textList is missing or empty,
        // versionTag is empty, or blinkThreshold is 0.
        if (frameInterval == 0 || textList == null || textList.length < 1 || PrefsStore.isEmpty(colorConfig) || blinkThreshold == 0.0F) {
            finishDetect(ErrorCode.GET_CONFIG_FAIL, null);
            return;
        }
        // Must run before initDetector, which reads colorSequence.
        loadNextText();
        this.detectWrapper = new DetectWrapper();
        byte[] rectModel = PrefsStore.readModel(this, DetectMode.RECT);
        byte[] lmkModel = PrefsStore.readModel(this, DetectMode.LMK);
        byte[] actionModel = PrefsStore.readModel(this, DetectMode.ACTION);
        boolean initialized = DetectorFactory.getInstance().initDetector(bizToken, PrefsStore.getDid(this), detectParam,
                colorSequence.length(), frameInterval, minFrames, blinkThreshold, versionTag, yawThreshold, pitchThreshold,
                colorSequence, rectModel, lmkModel, actionModel, this.config.detectOption);
        if (LivenessPrefs.isWhiteBalance(this)) {
            this.detectWrapper.setWhiteBalanceEnabled(true);
        }
        DetectionConfig flashConfig = this.config;
        FlashNativeBridge configBridge = DetectorFactory.getInstance().nativeBridge;
        // Every native call in this class takes this class lock and checks for a non-zero handle,
        // and onDestroy zeroes the handle under the same lock.
        synchronized (FlashNativeBridge.class) {
            long handle = configBridge.nativeHandle;
            if (handle != 0L) {
                configBridge.nativeApi.nativeFlashSetConfig(handle, flashConfig.flashThreshold1, flashConfig.flashThreshold2,
                        flashConfig.flashThreshold3, flashConfig.flashThreshold4, flashConfig.flashThreshold5,
                        flashConfig.flashThreshold6, flashConfig.flashThreshold7, flashConfig.flashThreshold8,
                        flashConfig.flashThreshold9, flashConfig.flashThreshold10, flashConfig.flashThreshold11,
                        flashConfig.flashThreshold12, flashConfig.flashThreshold13, flashConfig.flashCount1,
                        flashConfig.flashCount2, flashConfig.flashEnabled, flashConfig.flashRatio);
            }
        }
        // The phase is read from stored prefs with a default of 0, and bad-image types are sent
        // only when some are configured.
        int badImagePhase = (Integer) PrefsStore.get(this, "bad_image_phase", Integer.valueOf(0));
        int[] badImageTypes = LivenessPrefs.getBadImageEvents(this);
        DetectorFactory factory = DetectorFactory.getInstance();
        if (badImageTypes != null && badImageTypes.length > 0) {
            FlashNativeBridge bridge = factory.nativeBridge;
            synchronized (FlashNativeBridge.class) {
                long handle = bridge.nativeHandle;
                if (handle != 0L) {
                    bridge.nativeApi.nativeSetBadImageTypes(handle, badImagePhase, badImageTypes);
                }
            }
        }
        // The init result is checked after the flash config and bad-image types have been sent.
        if (!initialized) {
            finishDetect(ErrorCode.FACE_INIT_FAIL, null);
            return;
        }
        maxProgress = (frameInterval + minFrames + 1) * colorSequence.length();
        CoverColorfulView cover = coverView;
        cover.bgCircleView = bgCircleImage;
        cover.bgCircleLineView = bgCircleLineImage;
        cover.tooBrightView = tooBrightText;
        cameraHelper = new CameraHelper();
        // Only sources other than A_CAMERA get the worker thread that onPreviewFrame posts
        // detection to; the A_CAMERA source is driven from native code in startDetect.
        if (this.cameraConfig.getSource() != CameraInterface.CameraSource.A_CAMERA) {
            HandlerThread thread = new HandlerThread("worker");
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        // Sample queues and recorder stops for the flash clip run on videoEncoder, and those for
        // the full video run on fullVideoEncoder, each in posting order.
        HandlerThread thread = new HandlerThread("videoEncoder");
        thread.start();
        videoHandler = new Handler(thread.getLooper());
        HandlerThread fullVideoThread = new HandlerThread("fullVideoEncoder");
        fullVideoThread.start();
        fullVideoHandler = new Handler(fullVideoThread.getLooper());
        Animation animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.progress_circle_shape);
        animation.setDuration(1000L);
        // Repeats without end, at one turn per second.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        progressBar.startAnimation(animation);
        RetryCounter.count = 1;
        upperFontColor = AppContextHolder.getInstance(this).getColorId(getResources().getString(R.string.key_liveness_home_upperinfotext_fontcolor));
        upperInfoFontSize = AppContextHolder.getInstance(this).getDimenId(getResources().getString(R.string.key_liveness_home_upperinfotext_fontsize));
        Analytics.project = projectName;
        String token = bizToken;
        int liveness = livenessType;
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("type", "track");
            object.put("project", Analytics.project);
            object.put("event_id", UUID.randomUUID().toString());
            object.put("time", System.currentTimeMillis());
            object.put("event", "enter_liveness");
            JSONObject properties = new JSONObject();
            properties.put("liveness", liveness);
            properties.put("biz_token", token);
            properties.put("try_times", 0);
            properties.put("index", ++Analytics.eventIndex);
            object.put("properties", properties);
            Analytics.lastEvent = "enter_liveness";
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        LogBuffer.enqueueLog(object);
        refreshUpperInfo();
        boolean trackSteps = LivenessPrefs.getLivenessConfig(this).trackSteps;
        boolean trackFaceRect = LivenessPrefs.getLivenessConfig(this).trackFaceRect;
        // The overlay runs only when it is enabled and tracks steps, face rectangles or both.
        if (LivenessPrefs.getLivenessConfig(this).overlayEnabled && (trackSteps || trackFaceRect)) {
            int trackInterval = LivenessPrefs.getLivenessConfig(this).trackInterval;
            overlayController = new OverlayController(this);
            overlayController.configure(trackFaceRect, trackSteps, trackInterval);
            overlayController.start();
        }
        if (RiskConfigParser.usbConnectCheck) {
            DeviceUtil.startUsbMonitoring(this);
        }
    }

    /**
     * True for modes 1 and 2 with a non-empty videoKey; for example, mode 3 or an empty key gives
     * false.
     */
    public final boolean isVideoEnabled() {
        int mode = localFileMode;
        return (mode == 1 || mode == 2) && !PrefsStore.isEmpty(videoKey);
    }

    /**
     * Stops the camera and removes pending layout, vertical-check and handler work, so nothing
     * runs against a paused screen. Any exception is printed and the rest of the method is
     * skipped.
     */
    public final void releaseCamera() {
        try {
            if (useGLCamera() && cameraView != null) {
                cameraConfig.stop();
                cameraView.onPause();
            } else {
                CameraHelper helper = cameraHelper;
                if (helper != null) {
                    Camera camera = helper.camera;
                    if (camera != null) {
                        try {
                            camera.stopPreview();
                            helper.camera.setPreviewCallback(null);
                            helper.camera.release();
                            helper.camera = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            View cover = coverView;
            if (cover != null) {
                cover.removeCallbacks(layoutRunnable);
                coverView.removeCallbacks(this.verticalCheckRunnable);
            }
            textureView = null;
            Handler handler = workerHandler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            Handler main = mainHandler;
            if (main != null) {
                main.removeCallbacksAndMessages(null);
            }
            Dialog current = dialog;
            if (current != null) {
                current.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a quit dialog opens. It resets the native wrapper and the frame flags, stops
     * both recordings without reporting, and resets the camera, so detection starts over if the
     * user stays.
     */
    public final void cancelDetection() {
        finished = true;
        detectWrapper.reset();
        ringPending = false;
        pendingStop = false;
        busy = false;
        flashStarted = false;
        flashReady = false;
        processingFrame = false;
        finished = false;
        stopRecording(false);
        stopVideoProcessing(false);
        cameraConfig.camera.reset();
    }

    /**
     * Each animator is cancelled and ended, its listeners are detached and its field is nulled, so
     * that a repeat call skips it and step 2 can build a new set.
     */
    public final void cancelAnimators() {
        ValueAnimator animator1 = this.circleAnimator1;
        if (animator1 != null) {
            animator1.cancel();
            this.circleAnimator1.end();
            this.circleAnimator1.removeAllListeners();
            this.circleAnimator1.removeAllUpdateListeners();
            this.circleAnimator1 = null;
        }
        ValueAnimator animator2 = this.circleAnimator2;
        if (animator2 != null) {
            animator2.cancel();
            this.circleAnimator2.end();
            this.circleAnimator2.removeAllListeners();
            this.circleAnimator2.removeAllUpdateListeners();
            this.circleAnimator2 = null;
        }
        ValueAnimator animator3 = this.circleAnimator3;
        if (animator3 != null) {
            animator3.cancel();
            this.circleAnimator3.end();
            this.circleAnimator3.removeAllListeners();
            this.circleAnimator3.removeAllUpdateListeners();
            this.circleAnimator3 = null;
        }
        ValueAnimator alpha1 = this.alphaAnimator1;
        if (alpha1 != null) {
            alpha1.cancel();
            this.alphaAnimator1.end();
            this.alphaAnimator1.removeAllListeners();
            this.alphaAnimator1.removeAllUpdateListeners();
            this.alphaAnimator1 = null;
        }
        ValueAnimator alpha2 = this.alphaAnimator2;
        if (alpha2 != null) {
            alpha2.cancel();
            this.alphaAnimator2.end();
            this.alphaAnimator2.removeAllListeners();
            this.alphaAnimator2.removeAllUpdateListeners();
            this.alphaAnimator2 = null;
        }
        ValueAnimator alpha3 = this.alphaAnimator3;
        if (alpha3 != null) {
            alpha3.cancel();
            this.alphaAnimator3.end();
            this.alphaAnimator3.removeAllListeners();
            this.alphaAnimator3.removeAllUpdateListeners();
            this.alphaAnimator3 = null;
        }
    }

    /**
     * Restores the ring colours and stops all three circles. It also zeroes the ripple radii and
     * clears the hold.
     */
    public final void resetCircle() {
        circleColorIndex = 0;
        int[] colors = DeviceUtil.getColorRgb(5);
        coverView.setCircleColor(colors);
        coverView.setIsOneStart(false);
        coverView.setIsTwoStart(false);
        coverView.setIsThreeStart(false);
        radius = 0.0F;
        outerRadius = 0.0F;
        holdCount = 0;
        holdFlag = false;
    }

    /**
     * Clears the flash ring, counters and tips, resets the background circle on the UI thread, and
     * loads the next colour sequence, so a retry uses the next entry of textList.
     */
    public final void resetFlashState() {
        coverView.setStopFlashState(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bgCircleImage.setColorFilter(Color.rgb(255, 255, 255));
                bgCircleImage.setImageDrawable(getResources().getDrawable(R.mipmap.bg_view_color_circle));
            }
        });
        coverView.setDrawRing(false);
        flashFrameIndex = 0;
        tipCounter = 0;
        tipsBuilder = "";
        tipsCount = 0;
        sampleCount = 0;
        firstFlashFrame = true;
        flashEndTime = System.currentTimeMillis();
        loadNextText();
    }

    /**
     * Starts the white-balance clip when enabled, then starts native detection, and arms the
     * timeout.
     */
    public final void startDetect() {
        if (LivenessPrefs.isWhiteBalance(this)) {
            // white balance recording
            try {
                Mp4Recorder recorder = mp4Recorder = new Mp4Recorder(this, bizToken + "wb");
                if (useListeners) {
                    // Height and width are passed in that order, matching frames turned upright
                    // before encoding.
                    new AvcVideoEncoder(recorder, whiteBalanceListener, this.cameraConfig.height, this.cameraConfig.width);
                }
                mp4Recorder.videoEncoder.prepare();
                mp4Recorder.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        CameraInterface.CameraSource source = this.cameraConfig.getSource();
        // The A_CAMERA source hands the camera handle and this activity to native code, which
        // reports back through onFlashDetectResult; other sources start detection and feed frames
        // from onPreviewFrame.
        if (source == CameraInterface.CameraSource.A_CAMERA) {
            long cameraHandle = this.cameraConfig.camera.getCameraHandle();
            FlashNativeBridge bridge = DetectorFactory.getInstance().nativeBridge;
            bridge.nativeApi.nativeStareDetectWithNDKCamera(bridge.nativeHandle, 2, cameraHandle, this);
        } else {
            FlashNativeBridge bridge = DetectorFactory.getInstance().nativeBridge;
            synchronized (FlashNativeBridge.class) {
                long handle = bridge.nativeHandle;
                if (handle != 0L) {
                    bridge.nativeApi.nativeStartFlashLiveDetect(handle);
                }
            }
        }
        timedOut = false;
        // Cleared before the timeout is armed, so a timeout from an earlier run doesn't affect
        // this one.
        coverView.postDelayed(errorRunnable, timeoutSeconds * 1000);
    }

    /**
     * Action results are not handled here; this screen uses flash results.
     */
    @Override
    public void onActionDetectResult(RenlaRelActionLivenessDetectResult result, byte[] data, int width, int height, int rotation) {
    }

    /**
     * Sets up the window, language, light sensor, views and camera, then calls initDetection. Any
     * failure while loading the guide image, or inside initDetection, closes with FACE_INIT_FAIL.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DisplayUtil.initScreenMetrics(this);
        setContentView(R.layout.fmp_colorful_activity);
        try {
            // Any failure here ends the session with FACE_INIT_FAIL.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } catch (Throwable e) {
            e.printStackTrace();
            finishDetect(ErrorCode.FACE_INIT_FAIL, null);
            return;
        }
        DetectionConfig detectionConfig = LivenessPrefs.getLivenessConfig(this);
        // A secure window keeps the screen out of screenshots and non-secure displays.
        if (detectionConfig.secureWindow) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DeviceUtil.toggleFullscreen(this);
        DeviceUtil.hideSystemUi(this);
        iconLocator = new ResourceFileLocator(this);
        localVideoCheck = detectionConfig.verboseLog;
        // A language extra overrides the locale of this activity's resources before any text is
        // loaded.
        String language = getIntent().getStringExtra("language");
        if (!PrefsStore.isEmpty(language)) {
            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(new Locale(language));
            resources.updateConfiguration(configuration, metrics);
        }
        closeClickListener = new CloseClickListener(this);
        // Double-checked locking creates the shared light-sensor listener once across activities.
        if (LightSensorListener.instance == null) {
            synchronized (LightSensorListener.lock) {
                if (LightSensorListener.instance == null) {
                    LightSensorListener.instance = new LightSensorListener();
                }
            }
        }
        LightSensorListener sensorListener = LightSensorListener.instance;
        lightSensor = sensorListener;
        Context applicationContext = getApplicationContext();
        LightSensorListener.context = applicationContext;
        sensorListener.sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
        // registered is set only when a light sensor exists, and onResume registers the listener
        // only then.
        sensorListener.sensors = sensorListener.sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Iterator iterator = sensorListener.sensors.iterator(); iterator.hasNext();) {
            Sensor sensor = (Sensor) iterator.next();
            // light sensor
            if (Sensor.TYPE_LIGHT == sensor.getType()) {
                sensorListener.registered = true;
                break;
            }
        }
        // 255 maps to full brightness, 1.0; onDestroy restores the system setting.
        setScreenBrightness(255);
        textureView = (TextureView) findViewById(R.id.liveness_layout_textureview);
        closeIcon = (ImageView) findViewById(R.id.iv_liveness_homepage_close);
        poweredByIcon = (ImageView) findViewById(R.id.iv_renlarel_powerby);
        progressLayout = (LinearLayout) findViewById(R.id.ll_progress_bar);
        cameraView = (CameraGLSurfaceView) findViewById(R.id.liveness_layout_cameraView);
        bgCircleImage = (ImageView) findViewById(R.id.iv_bg_circle);
        bgCircleLineImage = (ImageView) findViewById(R.id.iv_bg_circle_line);
        colorShadeImage = (ImageView) findViewById(R.id.iv_bg_color_shade);
        // Without white balance there is no clip to wait for, so whiteBalanceDone is preset.
        if (LivenessPrefs.isWhiteBalance(this)) {
            colorShadeImage.setVisibility(View.VISIBLE);
        } else {
            colorShadeImage.setVisibility(View.GONE);
            whiteBalanceDone = true;
        }
        coverView = (CoverColorfulView) findViewById(R.id.livess_layout_coverview);
        progressBar = (ProgressBar) findViewById(R.id.pb_renlarel_load);
        tooBrightText = (TextView) findViewById(R.id.tv_light_too_bright);
        closeLayout = (LinearLayout) findViewById(R.id.ll_detect_close);
        closeLayout.setOnClickListener(closeClickListener);
        // Always true here, so the GL renderer is set up with a CameraManager and this activity as
        // its callback.
        if (useGLCamera()) {
            boolean cameraApiOption = LivenessPrefs.getLivenessConfig(this).uploadEnabled;
            CameraManager camConfig = new CameraManager(this, cameraApiOption);
            cameraConfig = camConfig;
            camConfig.owner = this;
            cameraView.initRenderer(camConfig, this);
        } else {
            textureView.setVisibility(View.VISIBLE);
            textureView.setSurfaceTextureListener(this);
        }
        animationImage = (ImageView) findViewById(R.id.image_animation);
        boolean guideLoaded = true;
        try {
            Drawable guideDrawable = iconLocator.loadDrawable(getString(R.string.key_liveness_look_mirror));
            animationImage.setBackgroundDrawable(guideDrawable);
            int guideSize = AppContextHolder.getInstance(this).getDimenId(getString(R.string.key_livenessGuideImageSize));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) animationImage.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(guideSize);
            layoutParams.height = getResources().getDimensionPixelSize(guideSize);
        } catch (Throwable e) {
            finishDetect(ErrorCode.FACE_INIT_FAIL, null);
            guideLoaded = false;
            return;
        }
        if (guideLoaded) {
            Drawable closeDrawable = getResources().getDrawable(R.mipmap.icon_flash_close_normal);
            closeIcon.setImageDrawable(closeDrawable);
            upperInfoView = (TextView) findViewById(R.id.tv_liveness_top_tips);
            tipsText = (TextView) findViewById(R.id.tv_tips_text);
            promptColor = AppContextHolder.getInstance(this).getColorId(getResources().getString(R.string.key_liveness_home_prompt_color));
            promptSize = AppContextHolder.getInstance(this).getDimenId(getResources().getString(R.string.key_liveness_home_prompt_size));
            tipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(promptSize));
            tipsText.setTextColor(getResources().getColor(promptColor));
            // Option code 1 hides the powered-by icon. Option code 2 replaces it with the logo
            // named in the intent when that drawable resolves.
            int optionCode = LivenessPrefs.getOptionCode(this);
            if (optionCode == 1) {
                poweredByIcon.setVisibility(View.GONE);
            } else if (optionCode == 2) {
                poweredByIcon.setVisibility(View.GONE);
                String logoName = getIntent().getStringExtra("logoFileName");
                if (!"".equals(logoName)) {
                    int logoId = AppContextHolder.getInstance(this).getDrawableId(logoName);
                    if (logoId != -1) {
                        Drawable logo = getResources().getDrawable(logoId);
                        poweredByIcon.setImageDrawable(logo);
                        poweredByIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        try {
            initDetection();
        } catch (Throwable e) {
            e.printStackTrace();
            finishDetect(ErrorCode.FACE_INIT_FAIL, null);
        }
    }

    /**
     * Releases everything the session holds: screen brightness, the native detector, controllers,
     * recordings, encoder threads, animators, the timeout and the cover bitmap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.destroyed) {
            return;
        }
        setScreenBrightness(-1);
        if (detectWrapper != null) {
            FlashNativeBridge bridge = DetectorFactory.getInstance().nativeBridge;
            // The handle is zeroed under the lock so that later native calls see 0 and skip.
            synchronized (FlashNativeBridge.class) {
                long handle = bridge.nativeHandle;
                if (handle != 0L) {
                    bridge.nativeApi.nativeFlashRelease(handle);
                    bridge.nativeHandle = 0L;
                }
            }
        }
        TimeoutController controller = timeoutController;
        if (controller != null) {
            controller.stop();
        }
        OverlayController overlay = overlayController;
        if (overlay != null) {
            overlay.stop();
        }
        if (RiskConfigParser.usbConnectCheck) {
            DeviceUtil.stopUsbMonitoring(this);
        }
        Handler main = mainHandler;
        if (main != null) {
            main.removeCallbacksAndMessages(null);
        }
        try {
            stopRecording(false);
            stopVideoProcessing(false);
            cameraView.onPause();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // quitSafely still delivers messages that are already due, such as posted stop tasks,
        // before each thread ends.
        if (workerHandler != null) {
            workerHandler.getLooper().quitSafely();
        }
        if (videoHandler != null) {
            videoHandler.getLooper().quitSafely();
        }
        if (fullVideoHandler != null) {
            fullVideoHandler.getLooper().quitSafely();
        }
        cancelAnimators();
        try {
            View cover = coverView;
            if (cover != null) {
                cover.removeCallbacks(errorRunnable);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        CoverColorfulView cover = coverView;
        if (cover != null && cover.frameBitmap != null) {
            cover.frameBitmap = null;
        }
        this.destroyed = true;
    }

    /**
     * FMP results are not handled here; this screen uses flash results.
     */
    @Override
    public void onFMPDetectResult(RenlaRelFMPLivenessDetectResult result, byte[] data, int width, int height, int rotation) {
    }

    /**
     * Path for results pushed from native code: the result is stored, then handled like one from
     * the worker.
     */
    @Override
    public void onFlashDetectResult(RenlaRelFlashLivenessDetectResult result, byte[] data, int width, int height, int rotation) {
        detectResult = result;
        onFrame(data, width, height, rotation);
    }

    /**
     * Key code 4 is the back key. It opens the quit dialog, in the configured style, and cancels
     * detection; while a dialog is showing, the key is consumed and does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            Dialog current = dialog;
            if (current != null && current.isShowing()) {
                return true;
            }
            int dialogStyle = LivenessPrefs.getDialogStyle(this);
            DialogUtil util = dialogUtil;
            dialog = dialogStyle == 2 ? util.showQuitDialogStyle2(closeClickListener) : util.showQuitDialog(closeClickListener);
            Analytics.project = projectName;
            String token = LivenessPrefs.getBizToken(resultCallback.appContext);
            int liveness = livenessType;
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("type", "track");
                object.put("project", Analytics.project);
                object.put("event_id", UUID.randomUUID().toString());
                object.put("time", System.currentTimeMillis());
                object.put("event", "click_quit_icon");
                JSONObject properties = new JSONObject();
                properties.put("liveness", liveness);
                properties.put("biz_token", token);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                object.put("properties", properties);
                Analytics.lastEvent = "click_quit_icon";
            } catch (JSONException e) {
                e.printStackTrace();
                object = null;
            }
            LogBuffer.enqueueLog(object);
            cancelDetection();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pausing ends the session. It unregisters the sensor, releases the camera, deletes temp
     * files, reports a background exit and finishes the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            LightSensorListener sensorListener = lightSensor;
            SensorManager sensorManager = sensorListener.sensorManager;
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
            releaseCamera();
            File tempFolder = new File(tempDir);
            if (tempFolder.exists()) {
                PrefsStore.deleteFile(tempFolder);
            }
            if (!isFinishing()) {
                onBackgroundExit();
            }
            if (!isFinishing()) {
                finish();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for each camera frame. The frame is posted to both encoder threads, and detection is
     * posted to the worker, which calls onFrame with the result. Frames are dropped while one is
     * in the detector, after detection has finished, and while the upright check holds step 0.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUpperInfo();
            }
        });
        // The first frame's buffer is kept.
        if (firstFrame == null) {
            firstFrame = data;
        }
        if (!processingFrame && !finished) {
            if (verticalCheckType != 2 && !verticalCheckDone && !timeoutController.isActive() && curStep == 0) {
                int tipsColor = Color.parseColor("#666666");
                coverView.setTipsColor(tipsColor);
                showTips(getResources().getString(AppContextHolder.getInstance(this)
                        .getStringId(getString(R.string.key_livenessHomePromptVerticalText))));
                return;
            }
            videoHandler.post(new FrameProcessTask(this, data));
            if (isVideoEnabled()) {
                fullVideoHandler.post(new AltFrameProcessTask(this, data));
            }
            Handler handler = workerHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int frameWidth = cameraConfig.previewWidth;
                        int frameHeight = cameraConfig.previewHeight;
                        int orientation;
                        if (useGLCamera()) {
                            CameraManager camConfig = cameraConfig;
                            orientation = camConfig.rotation;
                            // For the back camera the orientation is reduced by 180: a rotation of
                            // 270 becomes 90.
                            if (!camConfig.isFrontCamera()) {
                                orientation -= 180;
                            }
                        } else {
                            CameraHelper helper = cameraHelper;
                            orientation = helper.rotation;
                            if (helper.cameraId == 0) {
                                orientation -= 180;
                            }
                        }
                        // blocks further frames until this one is processed
                        processingFrame = true;
                        boolean hold = holdFlag;
                        if (hold) {
                            holdCount++;
                        }
                        boolean ring = ringPending;
                        float ev = readEv;
                        FlashNativeBridge bridge = DetectorFactory.getInstance().nativeBridge;
                        RenlaRelFlashLivenessDetectResult result;
                        // The detect call and the reads that follow happen under one lock, so they
                        // all describe the same frame. With a zero handle the result keeps its
                        // defaults.
                        synchronized (FlashNativeBridge.class) {
                            result = new RenlaRelFlashLivenessDetectResult();
                            long handle = bridge.nativeHandle;
                            if (handle != 0L) {
                                bridge.nativeApi.nativeFlashLiveDetect(handle, data, frameWidth, frameHeight, orientation, ring, ev, hold);
                                int flashCurrentStep = bridge.nativeApi.getFlashCurrentStep(bridge.nativeHandle);
                                result.setCurrentStep(flashCurrentStep);
                                result.setCurFaceRect(bridge.nativeApi.nativeGetCurFaceRect(bridge.nativeHandle));
                                result.setFailedFaceQuality(bridge.nativeApi.getFailedValue(bridge.nativeHandle));
                                // Which extra value is read depends on the step: quality on 0,
                                // progress on 1 and 5, and detect result on 2, 4 and 6.
                                if (flashCurrentStep == 0) {
                                    result.setQualityResult(bridge.nativeApi.getFlashQualityErrorType(bridge.nativeHandle));
                                } else if (flashCurrentStep == 5) {
                                    result.setProgress(bridge.nativeApi.getProgress(bridge.nativeHandle));
                                } else if (flashCurrentStep == 6) {
                                    result.setDetectResult(bridge.nativeApi.getFlashDetectFailedType(bridge.nativeHandle));
                                } else if (flashCurrentStep == 1) {
                                    result.setProgress(bridge.nativeApi.getProgress(bridge.nativeHandle));
                                } else if (flashCurrentStep == 2 || flashCurrentStep == 4) {
                                    result.setDetectResult(bridge.nativeApi.getFlashDetectFailedType(bridge.nativeHandle));
                                }
                            }
                        }
                        detectResult = result;
                        onFrame(data, frameWidth, frameHeight, orientation);
                        processingFrame = false;
                    }
                });
            }
        }
    }

    /**
     * Registers the light sensor only when one exists and onCreate found one. It starts the GL
     * camera and lays out the overlay 200 ms later, once the cover view has a size.
     */
    @Override
    public void onResume() {
        super.onResume();
        LightSensorListener sensorListener = lightSensor;
        SensorManager sensorManager = sensorListener.sensorManager;
        if (sensorManager != null) {
            Sensor lightSensorDevice = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensorDevice != null && sensorListener.registered) {
                sensorListener.sensorManager.registerListener(sensorListener, lightSensorDevice, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
        if (useGLCamera() && cameraView != null) {
            cameraConfig.start();
            cameraView.onResume();
        }
        coverView.postDelayed(layoutRunnable, 200L);
    }

    /**
     * Legacy camera path. It opens the front camera if there is one, otherwise camera 0, picks the
     * preview size closest to 640×480, and starts detection.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        int cameraId = CameraHelper.hasFrontCamera() ? 1 : 0;
        CameraHelper helper = cameraHelper;
        Camera openedCamera;
        try {
            helper.cameraId = cameraId;
            helper.camera = Camera.open(cameraId);
            Camera.getCameraInfo(cameraId, new Camera.CameraInfo());
            Camera.Parameters parameters = helper.camera.getParameters();
            Camera.Size size = helper.getBestPreviewSize(helper.camera.getParameters(), 640, 480);
            parameters.setPreviewSize(helper.previewWidth = size.width, helper.previewHeight = size.height);
            if (parameters.getSupportedFocusModes().contains("continuous-video")) {
                parameters.setFocusMode("continuous-video");
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(helper.cameraId, info);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            if (rotation == Surface.ROTATION_90) {
                degrees = 90;
            } else if (rotation == Surface.ROTATION_180) {
                degrees = 180;
            } else if (rotation == Surface.ROTATION_270) {
                degrees = 270;
            }
            int facing = info.facing;
            int orientation = info.orientation;
            int displayOrientation = helper.rotation =
                    (facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 360 - (orientation + degrees) % 360 : orientation - degrees + 360) % 360;
            helper.camera.setDisplayOrientation(displayOrientation);
            helper.camera.setParameters(parameters);
            openedCamera = helper.camera;
        } catch (Exception e) {
            e.printStackTrace();
            openedCamera = null;
        }
        // A camera that fails to open closes the session with DEVICE_NOT_SUPPORT.
        if (openedCamera == null) {
            finishDetect(ErrorCode.DEVICE_NOT_SUPPORT, null);
        }
        surfaceReady = true;
        mainHandler.postDelayed(new DelayedStartRunnable(this), 3000L);
        startDetect();
    }

    /**
     * Returning false leaves releasing the SurfaceTexture to the app, per the TextureView
     * contract.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surfaceReady = false;
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /**
     * Shows the configured upper info text; the font size and colour are applied only when their
     * resource ids resolved to non-zero values.
     */
    public final void refreshUpperInfo() {
        upperInfoText = SettingsCache.getValue("livenessHomeUpperInfoTextContent");
        if (!TextUtils.isEmpty(upperInfoText)) {
            upperInfoView.setText(upperInfoText);
            if (upperInfoFontSize != 0) {
                upperInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(upperInfoFontSize));
            }
            if (upperFontColor != 0) {
                upperInfoView.setTextColor(getResources().getColor(upperFontColor));
            }
        }
    }

    /**
     * Returns true; the GL camera path is taken wherever this is checked.
     */
    public final boolean useGLCamera() {
        return true;
    }

    public static boolean setWhiteBalanceDone(FmpColorfulActivity activity, boolean value) {
        activity.whiteBalanceDone = value;
        return value;
    }

    public static boolean setBusy(FmpColorfulActivity activity, boolean value) {
        activity.busy = value;
        return value;
    }

    /**
     * Hands the camera-ready event to the main handler as message 0, where detection starts and
     * the camera view is sized.
     */
    @Override
    public void onCameraReady() {
        Message message = new Message();
        message.what = 0;
        message.setData(null);
        mainHandler.sendMessage(message);
    }

    /**
     * Step 5 turns the flash ring on. Any other step stops it and restores the plain background
     * circle on the UI thread.
     */
    public final void updateFlashState(int step) {
        CoverColorfulView cover = coverView;
        if (step == 5) {
            cover.setStopFlashState(false);
            coverView.setDrawRing(true);
            return;
        }
        cover.setStopFlashState(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bgCircleImage.setColorFilter(Color.rgb(255, 255, 255));
                bgCircleImage.setImageDrawable(getResources().getDrawable(R.mipmap.bg_view_color_circle));
            }
        });
    }

    public static boolean setPendingStop(FmpColorfulActivity activity, boolean value) {
        activity.pendingStop = value;
        return value;
    }

    /**
     * Creates the full-video recorder named after the biz token, prepares its encoders and then
     * starts them, skipping any encoder that is absent. Returns false on any exception, leaving
     * localRecorder as set.
     */
    public static boolean startVideoRecording(FmpColorfulActivity activity) {
        try {
            Mp4Recorder recorder = activity.localRecorder = new Mp4Recorder(activity, activity.bizToken);
            if (activity.useListeners) {
                CameraManager camConfig = activity.cameraConfig;
                new AvcVideoEncoder(recorder, activity.localVideoListener, camConfig.height, camConfig.width);
            }
            Mp4Recorder prepared = activity.localRecorder;
            MediaEncoder videoEncoder = prepared.videoEncoder;
            if (videoEncoder != null) {
                videoEncoder.prepare();
            }
            MediaEncoder audioEncoder = prepared.audioEncoder;
            if (audioEncoder != null) {
                audioEncoder.prepare();
            }
            Mp4Recorder started = activity.localRecorder;
            MediaEncoder videoStart = started.videoEncoder;
            if (videoStart != null) {
                videoStart.start();
            }
            MediaEncoder audioStart = started.audioEncoder;
            if (audioStart != null) {
                audioStart.start();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The stop is posted to videoHandler, so it runs after every flash sample queued before it.
     * When no flash recorder exists and reportIfIdle is true, the result is reported at once
     * without waiting for video.
     */
    public final void stopRecording(final boolean reportIfIdle) {
        flashStarted = false;
        pendingStop = false;
        videoHandler.post(new Runnable() {
            @Override
            public void run() {
                FmpColorfulActivity activity = FmpColorfulActivity.this;
                if (!activity.useGLCamera()) {
                    FrameProcessor session = activity.flashSession;
                    if (session != null) {
                        session.stop();
                        activity.localVideoPath = activity.flashSession.outputPath;
                    }
                } else {
                    try {
                        Mp4Recorder recorder = activity.flashRecorder;
                        if (recorder != null) {
                            recorder.stop();
                            activity.localVideoPath = activity.flashRecorder.outputPath;
                            activity.flashRecorder = null;
                            activity.pendingStop = false;
                            return;
                        }
                        if (reportIfIdle) {
                            activity.reportResult(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Ends detection with result 0 for a pass and anything else for a failure. It fills the arc to
     * 360 degrees, sets failureReason, and stops both recordings with reporting enabled.
     */
    public final void onFinishDetect(int result) {
        finished = true;
        showTips(getResources().getString(AppContextHolder.getInstance(this).getStringId(getString(R.string.key_liveness_home_promptWait_text))));
        if (result == 0) {
            failureReason = 0;
            updateCover(360.0F, -1);
        } else {
            updateCover(360.0F, -1);
            failureReason = 3003;
            if (result == 1) {
                failureReason = 3002;
            }
        }
        stopRecording(true);
        stopVideoProcessing(true);
        detectWrapper.reset();
    }

    /**
     * Closes at least 500 ms after startMillis: 200 ms after it, the close is posted 300 ms later.
     * Without a main handler, it only finishes the activity and reports nothing.
     */
    public void finishDetect(final ErrorCode code, final String result) {
        long elapsed = System.currentTimeMillis() - this.startMillis;
        if (elapsed >= 500L) {
            finishing = true;
            finishWithResult(code, result);
            return;
        }
        Handler handler = mainHandler;
        if (handler != null) {
            try {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setFinishing(FmpColorfulActivity.this, true);
                        finishWithResult(code, result);
                    }
                }, 500L - elapsed);
                return;
            } catch (Exception e) {
                finish();
                e.printStackTrace();
                return;
            }
        }
        finishing = true;
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Text is set on the UI thread, so callers on the frame thread can use this.
     */
    public final void showTips(String text) {
        runOnUiThread(new SetTextRunnable(this, text));
    }

    public static boolean setFinishing(FmpColorfulActivity activity, boolean value) {
        activity.finishing = value;
        return value;
    }

    /**
     * Moves to the next entry of textList, wrapping round to the first. With no entries,
     * colorSequence keeps its value. frameTarget = digits × frameInterval, so 10 × 4 = 40.
     */
    public final void loadNextText() {
        String[] texts = textList;
        if (texts != null && texts.length > 0) {
            if (textIndex == texts.length) {
                textIndex = 0;
            }
            int index = textIndex;
            colorSequence = texts[index];
            textIndex = index + 1;
        }
        textLength = colorSequence.length();
        frameTarget = textLength * frameInterval;
        try {
            colorDigits = new ArrayList<>();
            if (!PrefsStore.isEmpty(colorSequence)) {
                // split("") yields one-character strings; any empty string it yields is skipped,
                // and a non-digit character throws, which is caught below.
                String[] digits = colorSequence.split("");
                for (int i = 0; i < digits.length; i++) {
                    String digit = digits[i];
                    if (!PrefsStore.isEmpty(digit)) {
                        colorDigits.add(Integer.valueOf(digit));
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean setAnimStarted(FmpColorfulActivity activity, boolean value) {
        activity.animStarted = value;
        return value;
    }

    public static boolean setHoldFlag(FmpColorfulActivity activity, boolean value) {
        activity.holdFlag = value;
        return value;
    }

    /**
     * The text is set from the resolved string id, then the visibility is set, both on the UI
     * thread.
     */
    public final void setTooBrightVisible(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FmpColorfulActivity activity = FmpColorfulActivity.this;
                activity.tooBrightText.setText(AppContextHolder.getInstance(activity)
                        .getStringId(activity.getResources().getString(R.string.key_liveness_too_bright_text)));
                activity.tooBrightText.setVisibility(visibility);
            }
        });
    }

    public static boolean setVideoDone(FmpColorfulActivity activity, boolean value) {
        activity.videoDone = value;
        return value;
    }

    /**
     * Positive readings are stored silently. Zero, negative and positive-infinity readings, the
     * last stored as 0, log fail_read_ev.
     */
    @Override
    public void onEvValue(double ev) {
        readEv = (float) (ev == Double.POSITIVE_INFINITY ? 0.0 : ev);
        if (readEv > 0.0F) {
            return;
        }
        Analytics.project = projectName;
        String token = bizToken;
        int liveness = livenessType;
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("type", "track");
            object.put("project", Analytics.project);
            object.put("event_id", UUID.randomUUID().toString());
            object.put("time", System.currentTimeMillis());
            object.put("event", "failed_ev:fail_read_ev");
            JSONObject properties = new JSONObject();
            properties.put("liveness", liveness);
            properties.put("biz_token", token);
            properties.put("try_times", 0);
            properties.put("index", ++Analytics.eventIndex);
            object.put("properties", properties);
            Analytics.lastEvent = "failed_ev:fail_read_ev";
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        LogBuffer.enqueueLog(object);
    }

    public final void setScreenBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // -1 restores the system brightness. Other values are scaled to 0 to 1, with values at or
        // below 0 raised to 1 first: 255 gives 1.0, and 0 gives 1/255.
        attributes.screenBrightness = brightness == -1 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : (brightness <= 0 ? 1 : brightness) / 255.0F;
        window.setAttributes(attributes);
    }

    @Override
    public void onPreviewSizesAvailable(ArrayList<Camera.Size> sizes) {
    }

    /**
     * Queues an upright copy of the frame for the flash clip on videoHandler. It also saves stills
     * at the first, middle and last sample. With frameTarget 40, the stills are taken at samples
     * 1, 20 and 40; when target / 2 is 1, the first branch wins.
     */
    public final void queueRotatedFrame(final byte[] data, final int rotation) {
        this.sampleCount++;
        videoHandler.post(new Runnable() {
            @Override
            public void run() {
                Mp4Recorder recorder = flashRecorder;
                if (recorder != null) {
                    CameraManager camConfig = cameraConfig;
                    recorder.queueSample(PrefsStore.rotate(data, camConfig.width, camConfig.height, (360 - rotation) % 360));
                }
            }
        });
        int count = this.sampleCount;
        long target = frameTarget;
        String name;
        int frameWidth;
        int frameHeight;
        // keep the first, the middle and the last frame
        if (count == 1) {
            frameWidth = cameraConfig.width;
            frameHeight = cameraConfig.height;
            name = bizToken + "1";
        } else if (count == target / 2L) {
            frameWidth = cameraConfig.width;
            frameHeight = cameraConfig.height;
            // The still names become the token followed by 1, 2 and 3.
            name = bizToken + 2;
        } else if (count == target) {
            frameWidth = cameraConfig.width;
            frameHeight = cameraConfig.height;
            name = bizToken + 3;
        } else {
            return;
        }
        saveFrame(data, frameWidth, frameHeight, name, "", rotation);
    }

    public static boolean setVerticalCheckDone(FmpColorfulActivity activity, boolean value) {
        activity.verticalCheckDone = value;
        return value;
    }

    /**
     * Creates the flash recorder under a fixed name, prepares its encoders and then starts them,
     * skipping any encoder that is absent. Returns false on any exception, leaving flashRecorder
     * as set.
     */
    public static boolean startFlashRecording(FmpColorfulActivity activity) {
        try {
            Mp4Recorder recorder = activity.flashRecorder = new Mp4Recorder(activity, "acme_flash_vedio");
            if (activity.useListeners) {
                CameraManager camConfig = activity.cameraConfig;
                new AvcVideoEncoder(recorder, activity.flashVideoListener, camConfig.height, camConfig.width);
            }
            Mp4Recorder prepared = activity.flashRecorder;
            MediaEncoder videoEncoder = prepared.videoEncoder;
            if (videoEncoder != null) {
                videoEncoder.prepare();
            }
            MediaEncoder audioEncoder = prepared.audioEncoder;
            if (audioEncoder != null) {
                audioEncoder.prepare();
            }
            Mp4Recorder started = activity.flashRecorder;
            MediaEncoder videoStart = started.videoEncoder;
            if (videoStart != null) {
                videoStart.start();
            }
            MediaEncoder audioStart = started.audioEncoder;
            if (audioStart != null) {
                audioStart.start();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Waits up to two seconds for the file to appear.
     */
    public final boolean waitForFile(String path) {
        // Forty tries 50 ms apart. An exception in a try is printed and uses up that try without
        // sleeping.
        for (int tries = 40; tries > 0; tries--) {
            try {
                if (PrefsStore.fileExists(path)) {
                    return true;
                }
                Thread.sleep(50L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Finishes the activity and hands the code, the result and any packed file info to the
     * session. After a passed session in low-light mode, it also sends the native best image as
     * Base64, or null when the handle is gone or no image came back.
     */
    public final void finishWithResult(ErrorCode code, String result) {
        if (!isFinishing()) {
            finish();
        }
        LivenessSession session = LivenessSession.SingletonHolder.instance;
        session.notifyDetectResult(code, result, localFileInfo);
        if (code == ErrorCode.LIVENESS_FINISH && config.lowLightMode) {
            FlashNativeBridge bridge = DetectorFactory.getInstance().nativeBridge;
            byte[] bestImage;
            synchronized (FlashNativeBridge.class) {
                long handle = bridge.nativeHandle;
                if (handle == 0L) {
                    bestImage = null;
                } else {
                    bestImage = bridge.nativeApi.nativeFlashGetImageBest(handle);
                }
            }
            session.notifyImage(bestImage != null ? Base64.encodeToString(bestImage, Base64.DEFAULT) : null);
        }
    }

    /**
     * Does nothing when the full video is off. Otherwise the stop is posted to fullVideoHandler,
     * after any frames already queued there.
     */
    public final void stopVideoProcessing(boolean unused) {
        if (!isVideoEnabled()) {
            return;
        }
        flashReady = false;
        busy = false;
        fullVideoHandler.post(new Runnable() {
            @Override
            public void run() {
                FmpColorfulActivity activity = FmpColorfulActivity.this;
                if (!activity.useGLCamera()) {
                    FrameProcessor session = activity.flashSession;
                    if (session != null) {
                        session.stop();
                        activity.videoPath = activity.flashSession.outputPath;
                    }
                } else {
                    try {
                        Mp4Recorder recorder = activity.localRecorder;
                        if (recorder != null) {
                            recorder.stop();
                            activity.videoPath = activity.localRecorder.outputPath;
                            activity.localRecorder = null;
                            activity.busy = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds the encrypted result string. It reads and deletes the white-balance clip and the
     * flash video, checks USB, collects overlay events, logs the outcome and encrypts all of it
     * with the HD image. Any exception reports LIVENESS_FAILURE directly and returns what was
     * built so far, which is empty if the first stage failed.
     */
    public final String assembleResult(boolean waitForVideo, ErrorCode code) {
        String result = "";
        String resultJson;
        boolean privateMode;
        byte[] videoBytes;
        byte[] whiteBalanceBytes;
        JSONObject object;
        try {
            File imageFile;
            // The white-balance clip is waited for up to two seconds, read, then deleted.
            if (!TextUtils.isEmpty(imagePath) && waitForFile(imagePath)) {
                imageFile = new File(imagePath);
            } else {
                imageFile = null;
            }
            if (imageFile != null) {
                whiteBalanceBytes = PrefsStore.readFileBytes(imageFile);
                imageFile.delete();
            } else {
                whiteBalanceBytes = null;
            }
            File videoFile = new File(localVideoPath);
            // With waitForVideo false, a missing flash video is not waited for; an empty or
            // missing file then gives null bytes below.
            if (waitForVideo && !waitForFile(localVideoPath)) {
                videoFileReady = false;
            }
            if (RiskConfigParser.usbConnectCheck) {
                DeviceUtil.stopUsbMonitoring(this);
                if (DeviceUtil.checkUsbConnected(this)) {
                    RiskConfigParser.addUsbConnectCheck(RiskConfigParser.config);
                }
            }
            ArrayList<String> events = new ArrayList<>();
            OverlayController overlay = overlayController;
            if (overlay != null) {
                events.addAll(overlay.getEvents());
                overlayController.stop();
            }
            StringChunker.splitIntoChunks("verify: failedType=" + failedType + ", liveness_failure_reason=" + failureReason);
            resultJson = PrefsStore.buildResultJson(failedType, failureReason, readEv, 0.0F, 0.0F, colorSequence, textIndex, events);
            // Video bytes are included only when the file is non-empty and arrived in time.
            videoBytes = videoFile.length() > 0L && videoFileReady ? PrefsStore.readFileBytes(videoFile) : null;
            if (videoFile.exists()) {
                videoFile.delete();
            }
            privateMode = LivenessPrefs.isPrivateMode(this);
            int type = failedType;
            String eventName;
            if (type == 0) {
                eventName = "pass_detect";
            } else if (type == 3) {
                eventName = "failed_detect:local_video_detect_fail";
            } else {
                eventName = "failed_detect:" + code.desc;
            }
            Analytics.project = projectName;
            String token = LivenessPrefs.getBizToken(resultCallback.appContext);
            int liveness = livenessType;
            try {
                object = new JSONObject();
                object.put("type", "track");
                object.put("project", Analytics.project);
                object.put("event_id", UUID.randomUUID().toString());
                object.put("time", System.currentTimeMillis());
                object.put("event", eventName);
                JSONObject properties = new JSONObject();
                properties.put("liveness", liveness);
                properties.put("biz_token", token);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                object.put("properties", properties);
                Analytics.lastEvent = eventName;
            } catch (JSONException e) {
                e.printStackTrace();
                object = null;
            }
        } catch (Throwable e) {
            failureReported = true;
            finishDetect(ErrorCode.LIVENESS_FAILURE, result);
            e.printStackTrace();
            return result;
        }
        try {
            LogBuffer.enqueueLog(object);
            String logs = LogBuffer.getLogsJson();
            StringChunker.splitIntoChunks("sdkLog:" + logs);
            int[] hdSize = LivenessPrefs.getLivenessConfig(this).previewSize;
            int hdWidth;
            int hdHeight;
            if (hdSize != null && hdSize.length == 2) {
                hdHeight = hdSize[1];
                hdWidth = hdSize[0];
            } else {
                hdHeight = 0;
                hdWidth = 0;
            }
            byte[] hdBytes = imageMode == 1 ? hdImageBytes : "".getBytes();
            // Private mode replaces the logs with an empty JSON object. HD bytes are included only
            // in imageMode 1, and the HD size falls back to 0×0 when the config doesn't give
            // exactly two values.
            result = detectWrapper.encryptResult(resultJson, failedType == 0, videoBytes != null, privateMode ? "{}" : logs, "",
                    videoBytes, whiteBalanceBytes, hdBytes, hdHeight, hdWidth);
            // In imageMode 1 the HD image is already inside the result, so its temp file is
            // deleted.
            if (imageMode == 1 && !TextUtils.isEmpty(hdPath)) {
                File hdFile = new File(hdPath);
                if (hdFile.exists()) {
                    hdFile.delete();
                    return result;
                }
            }
            return result;
        } catch (Throwable e) {
            failureReported = true;
            finishDetect(ErrorCode.LIVENESS_FAILURE, result);
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Logs the HD pass and the liveness pass, and saves the image to a temp file through
     * PrefsStore. In imageMode 2 that file joins hdFiles for packing. It then marks the image done
     * and re-checks completion.
     */
    @Override
    public void onHdImage(byte[] data) {
        Analytics.project = projectName;
        Analytics instance = Analytics.InstanceHolder.instance;
        LogBuffer.enqueueLog(instance.buildTrackEvent("pass_hd_image", LivenessPrefs.getBizToken(resultCallback.appContext), livenessType));
        Analytics.project = projectName;
        LogBuffer.enqueueLog(instance.buildTrackEvent("pass_liveness", LivenessPrefs.getBizToken(resultCallback.appContext), livenessType));
        hdPath = tempDir + "/" + bizToken + "hd";
        hdImageBytes = PrefsStore.saveHdImage(this, data, hdPath, cameraConfig.isFrontCamera());
        if (imageMode == 2) {
            hdFiles.add(new RenlaRelLivenessFile(hdPath, "image", "", true));
        }
        hdImageDone = true;
        finishDetectCheck();
    }

    /**
     * Logs the failure and closes with DEVICE_NOT_SUPPORT and no result string.
     */
    @Override
    public void onCameraError() {
        Analytics.project = projectName;
        ErrorCode code = ErrorCode.DEVICE_NOT_SUPPORT;
        String token = bizToken;
        int liveness = livenessType;
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("type", "track");
            object.put("project", Analytics.project);
            object.put("event_id", UUID.randomUUID().toString());
            object.put("time", System.currentTimeMillis());
            object.put("event", "fail_liveness:DEVICE_NOT_SUPPORT");
            JSONObject properties = new JSONObject();
            properties.put("liveness", liveness);
            properties.put("biz_token", token);
            properties.put("try_times", 0);
            properties.put("index", ++Analytics.eventIndex);
            object.put("properties", properties);
            Analytics.lastEvent = "fail_liveness:DEVICE_NOT_SUPPORT";
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        LogBuffer.enqueueLog(object);
        finishDetect(code, null);
    }

    /**
     * Saves a frame as an upright JPEG in the temp folder and adds it to sessionFiles, but only
     * for local-file modes 1 and 3 with a non-empty videoKey. On 90 or 270 the output size comes
     * from cameraConfig with its sides swapped, not from the passed width and height. A failed
     * write is printed and the file is not added.
     */
    public final void saveFrame(byte[] data, int width, int height, String name, String tag, int rotation) {
        int mode = localFileMode;
        if ((mode == 1 || mode == 3) && !PrefsStore.isEmpty(videoKey)) {
            String path = tempDir + "/" + name;
            int frameRotation = (360 - rotation) % 360;
            byte[] rotated = PrefsStore.rotate(data, width, height, frameRotation);
            if (frameRotation == 90 || frameRotation == 270) {
                CameraManager camConfig = this.cameraConfig;
                width = camConfig.height;
                height = camConfig.width;
            }
            // The JPEG is written at quality 100.
            YuvImage image = new YuvImage(rotated, ImageFormat.NV21, width, height, null);
            try (FileOutputStream out = new FileOutputStream(path)) {
                image.compressToJpeg(new Rect(0, 0, width, height), 100, out);
                RenlaRelLivenessFile file = new RenlaRelLivenessFile(path, "image", tag);
                sessionFiles.add(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void updateCover(float sweepAngle, int ringColor) {
        try {
            CoverColorfulView cover = coverView;
            cover.sweepAngle = sweepAngle;
            cover.ringColor = ringColor;
            cover.ringAlpha = cover.ringAlpha;
            // postInvalidate makes the cover redraw from any thread.
            cover.postInvalidate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the close button and both buttons of the quit dialog. It holds the activity through
     * a WeakReference and ignores clicks once the activity is gone or finishing.
     */
    public static class CloseClickListener implements View.OnClickListener {
        public WeakReference<FmpColorfulActivity> activityRef;

        public CloseClickListener(FmpColorfulActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View view) {
            FmpColorfulActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                int viewId = view.getId();
                JSONObject object = null;
                // The close button opens the quit dialog if none is showing, logs the click and
                // cancels detection while the user decides.
                if (viewId == R.id.ll_detect_close) {
                    Dialog current = activity.dialog;
                    if (current == null || !current.isShowing()) {
                        int dialogStyle = LivenessPrefs.getDialogStyle(activity);
                        DialogUtil util = activity.dialogUtil;
                        activity.dialog = dialogStyle == 2 ? util.showQuitDialogStyle2(activity.closeClickListener) : util.showQuitDialog(activity.closeClickListener);
                        Analytics.project = activity.projectName;
                        String token = LivenessPrefs.getBizToken(activity.resultCallback.appContext);
                        int liveness = activity.livenessType;
                        try {
                            JSONObject event = new JSONObject();
                            event.put("type", "track");
                            event.put("project", Analytics.project);
                            event.put("event_id", UUID.randomUUID().toString());
                            event.put("time", System.currentTimeMillis());
                            event.put("event", "click_quit_icon");
                            JSONObject properties = new JSONObject();
                            properties.put("liveness", liveness);
                            properties.put("biz_token", token);
                            properties.put("try_times", 0);
                            properties.put("index", ++Analytics.eventIndex);
                            event.put("properties", properties);
                            Analytics.lastEvent = "click_quit_icon";
                            object = event;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LogBuffer.enqueueLog(object);
                        activity.cancelDetection();
                    }
                } else if (view.getId() != R.id.tv_renlarel_dialog_left && view.getId() != R.id.bt_renlarel_dialog_right) {
                    // Confirming quits the session with USER_CANCEL; the finishing flag prevents a
                    // second report.
                    if (view.getId() == R.id.tv_renlarel_dialog_right || view.getId() == R.id.bt_renlarel_dialog_left) {
                        // confirm quit
                        Dialog current = activity.dialog;
                        if (current != null) {
                            current.dismiss();
                        }
                        Analytics.project = activity.projectName;
                        Analytics instance = Analytics.InstanceHolder.instance;
                        LogBuffer.enqueueLog(instance.buildTrackEvent("click_confirm_quit",
                                LivenessPrefs.getBizToken(activity.resultCallback.appContext), activity.livenessType));
                        Analytics.project = activity.projectName;
                        LogBuffer.enqueueLog(instance.buildTrackEvent("fail_liveness:user_cancel",
                                LivenessPrefs.getBizToken(activity.resultCallback.appContext), activity.livenessType));
                        if (!activity.finishing) {
                            activity.finishing = true;
                            activity.finishDetect(ErrorCode.USER_CANCEL, null);
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    }
                } else {
                    // cancel quit: restart detection
                    Dialog current = activity.dialog;
                    if (current != null) {
                        current.dismiss();
                    }
                    Analytics.project = activity.projectName;
                    String token = LivenessPrefs.getBizToken(activity.resultCallback.appContext);
                    int liveness = activity.livenessType;
                    try {
                        JSONObject event = new JSONObject();
                        event.put("type", "track");
                        event.put("project", Analytics.project);
                        event.put("event_id", UUID.randomUUID().toString());
                        event.put("time", System.currentTimeMillis());
                        event.put("event", "click_cancel_quit");
                        JSONObject properties = new JSONObject();
                        properties.put("liveness", liveness);
                        properties.put("biz_token", token);
                        properties.put("try_times", 0);
                        properties.put("index", ++Analytics.eventIndex);
                        event.put("properties", properties);
                        Analytics.lastEvent = "click_cancel_quit";
                        object = event;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogBuffer.enqueueLog(object);
                    // Cancelling the quit resets curStep and lastStep to -1, so the next frame
                    // logs enter_mirror again and step 0 is treated as a first entry. It also
                    // resets the native detector, the renderer and the flash state.
                    activity.curStep = -1;
                    activity.lastStep = -1;
                    FlashNativeBridge bridge = DetectorFactory.getInstance().nativeBridge;
                    synchronized (FlashNativeBridge.class) {
                        long handle = bridge.nativeHandle;
                        if (handle != 0L) {
                            bridge.nativeApi.nativeFlashDetectReset(handle);
                        }
                    }
                    CameraPreviewRenderer renderer = activity.cameraView.renderer;
                    if (renderer != null) {
                        renderer.reset();
                    }
                    activity.resetFlashState();
                }
            }
        }
    }
}
