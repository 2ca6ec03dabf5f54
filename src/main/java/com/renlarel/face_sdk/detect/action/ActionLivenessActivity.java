/*
 * Runs an action-based face liveness check on screen, prompting the user through a sequence of
 * actions (blink, open mouth, shake head, nod), each with sound, a guide animation, a countdown
 * and a progress ring. The presenter reports back through the CameraView callbacks, and each
 * callback packs its arguments into a Bundle and posts a numbered message to mHandler, so all
 * view, sound and finish work runs on the main looper in posting order. initView binds the views,
 * initData loads the config, animations, timer, volume and styling, and onResume opens the camera.
 * Once the camera opens, onCameraOpened lays out the preview and sets a two-second camera-failure
 * check. Results go through finishWithResult, which may first fetch best images from the native
 * detector. release tears everything down once, and ActivityClickListener handles quitting,
 * staying (with a reshuffled action order) or confirming the quit.
 */
package com.renlarel.face_sdk.detect.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlarel.face_sdk.AnimatedShadeView;
import com.renlarel.face_sdk.AnimationStarter;
import com.renlarel.face_sdk.Analytics;
import com.renlarel.face_sdk.AppContextHolder;
import com.renlarel.face_sdk.CameraManager;
import com.renlarel.face_sdk.CameraPreviewRenderer;
import com.renlarel.face_sdk.CameraView;
import com.renlarel.face_sdk.DetectConfig;
import com.renlarel.face_sdk.DetectParams;
import com.renlarel.face_sdk.DetectionConfig;
import com.renlarel.face_sdk.DeviceUtil;
import com.renlarel.face_sdk.DisplayUtil;
import com.renlarel.face_sdk.ErrorCode;
import com.renlarel.face_sdk.ExtraParams;
import com.renlarel.face_sdk.HideAnimationRunnable;
import com.renlarel.face_sdk.LivenessDetector;
import com.renlarel.face_sdk.LivenessPrefs;
import com.renlarel.face_sdk.LivenessPresenter;
import com.renlarel.face_sdk.LivenessSession;
import com.renlarel.face_sdk.LivenessState;
import com.renlarel.face_sdk.LogBuffer;
import com.renlarel.face_sdk.DetectMode;
import com.renlarel.face_sdk.PrefsStore;
import com.renlarel.face_sdk.R;
import com.renlarel.face_sdk.ResetAnimationRunnable;
import com.renlarel.face_sdk.RetryClickListener;
import com.renlarel.face_sdk.SettingsCache;
import com.renlarel.face_sdk.SoundCompletionListener;
import com.renlarel.face_sdk.SoundPlayer;
import com.renlarel.face_sdk.base.DetectBaseActivity;
import com.renlarel.face_sdk.base.DetectBasePresenter;
import com.renlarel.face_sdk.detect.entity.RenlaRelLiveConfig;
import com.renlarel.face_sdk.listener.RenlaRelMirrorImageCallBack;
import com.renlarel.face_sdk.opengl.CameraGLSurfaceView;
import com.renlarel.face_sdk.view.CoverView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the presenter's view: LivenessPresenter is created in createPresenter and calls the
 * CameraView overrides below, mostly from outside the UI thread, which is why nearly all of them
 * only post messages.
 */
public class ActionLivenessActivity extends DetectBaseActivity implements CameraView {
    public static final int DEFAULT_INDEX = 0;

    public CameraGLSurfaceView cameraView;
    public LinearLayout progressLayout;
    public CoverView coverView;
    public View.OnClickListener clickListener;
    /**
     * Holds the same array object as liveConfig.actionSequence (assigned in initData), so the
     * in-place shuffle in ActivityClickListener also changes the config's array and what
     * getDetectParams later passes on.
     */
    public int[] actionOrder;
    public String bizToken;
    public String projectName = "";
    public int sdkType = 0;
    /**
     * Written by message 105 with the most recent tips type received.
     */
    public int lastTipsType = -1;
    public CountDownTimer countDownTimer;
    public ImageView closeIcon;
    public ImageView logoView;
    /**
     * Fixed value written to prefs in initData and sent as the "liveness" property in every
     * analytics event built here.
     */
    public int livenessType = 2;
    public ProgressBar loadingBar;
    public DetectionConfig liveConfig;
    public ImageView bgShadeView;
    /**
     * Only set when initData takes the silent or auto-volume branch; onPause restores savedVolume
     * to the music stream only when this is non-null.
     */
    public AudioManager audioManager;
    /**
     * Music-stream volume read before initData changes it, so onPause can put it back.
     */
    public int savedVolume;
    /**
     * Counts how many times the user chose to stay in the quit dialog; incremented in
     * ActivityClickListener and exposed through getCancelCount.
     */
    public int cancelCount = 0;
    public int verticalCheckType;
    public String logoFileName = "";
    /**
     * Set at the end of a successful release so that a second call (onPause then onDestroy) does
     * nothing.
     */
    public boolean isReleased = false;

    public ImageView guideImage;
    public TextView countdownText;
    public TextView tipsText;
    public TextView actionFailedText;
    public TextView topTipsText;
    public LinearLayout closeButtonLayout;

    public String upperInfoText;

    /**
     * Created in initData around guideImage; its context is used to run the start, reset and hide
     * animation runnables on the UI thread.
     */
    public AnimatedShadeView animationHelper;

    public AnimationDrawable mouthAnimation;
    public AnimationDrawable eyeAnimation;
    public AnimationDrawable nodAnimation;
    public AnimationDrawable shakeAnimation;
    /**
     * Chosen in message 102 from the four action animations; an unknown action code leaves the
     * previously chosen animation in place.
     */
    public AnimationDrawable currentAnimation;
    public String videoKey;
    /**
     * Both bar colors are resolved once in initData from resource keys; message 104 uses
     * failBarColor only for a final step with a non-zero result.
     */
    public int processBarColor;
    public int failBarColor;

    public int upperInfoColor = 0;
    /**
     * Holds resource ids, not pixel or color values; updateTopTips treats 0 as "no resource found"
     * and keeps the view's default style.
     */
    public int upperInfoFontSize;
    public int promptColor = 0;
    public int promptSize = 0;
    /**
     * Stays 0 until loading is shown, so onDetectFinish then sees a very large elapsed time and
     * posts the result with no delay.
     */
    public long startTime = 0L;
    public SoundPlayer soundPlayer;

    /**
     * Bound to the main looper, so every message posted through sendUiMessage or
     * sendUiMessageDelayed touches views on the UI thread, in the order posted; release clears all
     * pending messages from it.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before every dispatch, so a change to the upper info text in SettingsCache
            // shows up at the next message of any kind.
            updateTopTips();
            switch (msg.what) {
                // Message 100 is posted by onCameraOpened once the camera opens; it sizes the
                // preview from the camera dimensions and positions the spinner, the tips and the
                // guide image relative to the cover view's circle.
                case 100: {
                    Bundle bundle = msg.getData();
                    int cameraWidth = bundle.getInt("cameraWidth");
                    int cameraHeight = bundle.getInt("cameraHeight");
                    RelativeLayout.LayoutParams layoutParam = coverView.getCameraLayoutParams(cameraWidth, cameraHeight);
                    cameraView.setLayoutParams(layoutParam);
                    cameraView.setVisibility(View.VISIBLE);

                    float centerY = coverView.getMCenterY();
                    int processBarSize = (int) getResources().getDimension(R.dimen.liveness_progress_maxsize);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // Centers the spinner's maximum size on the circle center; for example,
                    // centerY 600 and a 120 px bar give a top margin of 600 - 60 = 540.
                    layoutParams.setMargins(0, (int) (centerY - (processBarSize / 2)), 0, 0);
                    progressLayout.setLayoutParams(layoutParams);
                    RelativeLayout.LayoutParams topTipsParams = (RelativeLayout.LayoutParams) topTipsText.getLayoutParams();
                    // Places the upper tips 36 dp (16 + 20) above the top edge of the camera view
                    // computed just above.
                    topTipsParams.setMargins(0, layoutParam.topMargin - DisplayUtil.dpToPx(ActionLivenessActivity.this, 16f) - DisplayUtil.dpToPx(ActionLivenessActivity.this, 20f), 0, 0);
                    topTipsText.setLayoutParams(topTipsParams);
                    topTipsText.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams tipsParams = (RelativeLayout.LayoutParams) tipsText.getLayoutParams();
                    float tipsY = coverView.getTipsY();
                    tipsParams.topMargin = (int) tipsY;
                    tipsText.setLayoutParams(tipsParams);
                    RelativeLayout.LayoutParams actionParams = (RelativeLayout.LayoutParams) actionFailedText.getLayoutParams();
                    actionParams.topMargin = (int) coverView.getMCenterY();
                    actionFailedText.setLayoutParams(actionParams);
                    guideImage.setY(coverView.getImageY());
                    guideImage.setVisibility(View.VISIBLE);
                    break;
                }
                case 101: {
                    // The key is spelled "corverViewMode" and must match what setCoverMode
                    // writes.
                    int cornerViewMode = msg.getData().getInt("corverViewMode");
                    coverView.setMode(cornerViewMode);
                    break;
                }
                // Message 102 starts a new action prompt: it cancels and restarts the countdown,
                // chooses the sound, text and animation for currentAction, and plays the sound.
                case 102: {
                    int actionIndex = msg.getData().getInt("actionIndex");
                    int currentAction = msg.getData().getInt("currentAction");
                    actionFailedText.setVisibility(View.GONE);
                    tipsText.setVisibility(View.VISIBLE);
                    // Cancelling before the later start makes the countdown restart from the full
                    // timeout for each action rather than carry over.
                    if (null != countDownTimer) {
                        countDownTimer.cancel();
                    }
                    soundPlayer.stop();
                    Uri soundUri;
                    int soundResId;
                    String stepTip = "";
                    // Action codes map to sounds and texts as 1 blink, 2 open mouth, 3 shake head
                    // (yaw), 4 nod (pitch down); for each, a sound URI from
                    // multiModeResourceHelper takes priority and the raw resource id is only
                    // looked up when no URI exists.
                    if (currentAction == 1) {
                        soundUri = multiModeResourceHelper.getSoundUri(getResources().getString(R.string.key_renlarel_eye_blink_m4a));
                        if (soundUri == null) {
                            soundResId = AppContextHolder.getInstance(ActionLivenessActivity.this).getRawId(getResources().getString(R.string.key_renlarel_eye_blink_m4a));
                        } else {
                            soundResId = 0;
                        }
                        stepTip = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_liveness_home_promptBlink_text)));
                        currentAnimation = eyeAnimation;
                    } else if (currentAction == 2) {
                        soundUri = multiModeResourceHelper.getSoundUri(getResources().getString(R.string.key_renlarel_mouth_open_m4a));
                        if (soundUri == null) {
                            soundResId = AppContextHolder.getInstance(ActionLivenessActivity.this).getRawId(getResources().getString(R.string.key_renlarel_mouth_open_m4a));
                        } else {
                            soundResId = 0;
                        }
                        stepTip = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_liveness_home_promptOpenMouth_text)));
                        currentAnimation = mouthAnimation;
                    } else if (currentAction == 3) {
                        soundUri = multiModeResourceHelper.getSoundUri(getResources().getString(R.string.key_renlarel_yaw_m4a));
                        if (soundUri == null) {
                            soundResId = AppContextHolder.getInstance(ActionLivenessActivity.this).getRawId(getResources().getString(R.string.key_renlarel_yaw_m4a));
                        } else {
                            soundResId = 0;
                        }
                        stepTip = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_liveness_home_promptShakeHead_text)));
                        currentAnimation = shakeAnimation;
                    } else if (currentAction == 4) {
                        soundUri = multiModeResourceHelper.getSoundUri(getResources().getString(R.string.key_renlarel_pitch_down_m4a));
                        if (soundUri == null) {
                            soundResId = AppContextHolder.getInstance(ActionLivenessActivity.this).getRawId(getResources().getString(R.string.key_renlarel_pitch_down_m4a));
                        } else {
                            soundResId = 0;
                        }
                        stepTip = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_liveness_home_promptNod_text)));
                        currentAnimation = nodAnimation;
                    } else {
                        soundUri = null;
                        soundResId = 0;
                    }
                    ((Activity) animationHelper.context).runOnUiThread(new AnimationStarter(animationHelper, currentAnimation, coverView.getImageY()));
                    if (actionIndex != 0) {
                        // 先播放完成提示音，结束后再播放下一个动作的提示音
                        if (soundUri != null) {
                            // The "well done" sound is taken from the same kind of source as the
                            // action sound: a URI in this branch and a raw id in the branch below.
                            soundPlayer.play(multiModeResourceHelper.getSoundUri(getResources().getString(R.string.key_renlarel_well_done_m4a)));
                            // The next action's sound is chained as the completion listener of the
                            // player that is now playing "well done"; if the player is null after
                            // play, no listener is attached and the action sound does not play.
                            MediaPlayer mediaPlayer = soundPlayer.mediaPlayer;
                            if (mediaPlayer != null) {
                                mediaPlayer.setOnCompletionListener(new SoundCompletionListener(soundPlayer, soundUri, 0));
                            }
                        } else if (soundResId != 0) {
                            soundPlayer.play(AppContextHolder.getInstance(ActionLivenessActivity.this).getRawId(getResources().getString(R.string.key_renlarel_well_done_m4a)));
                            MediaPlayer mediaPlayer = soundPlayer.mediaPlayer;
                            if (mediaPlayer != null) {
                                mediaPlayer.setOnCompletionListener(new SoundCompletionListener(soundPlayer, null, soundResId));
                            }
                        }
                    } else if (soundUri != null) {
                        soundPlayer.play(soundUri);
                    } else if (soundResId != 0) {
                        soundPlayer.play(soundResId);
                    }
                    tipsText.setText(stepTip);
                    countdownText.setY(coverView.getTimeY());
                    countdownText.setVisibility(View.VISIBLE);
                    // Counts down from liveConfig.timeoutSeconds, rewriting countdownText once per
                    // second through onTick.
                    countDownTimer.start();
                    break;
                }
                // Message 103 shows a retry dialog whose listener receives the result code and
                // message from the bundle; the dialog is kept in alertDialog.
                case 103: {
                    Bundle bundle = msg.getData();
                    int resultCode = bundle.getInt("resultCode");
                    String resultMsg = bundle.getString("resultMsg");
                    String retryText = bundle.getString("retryText");
                    alertDialog = mDialogUtil.showRetryDialog(retryText, new RetryClickListener(ActionLivenessActivity.this, resultCode, resultMsg));
                    break;
                }
                // Message 104 drives the progress ring: curStep 1 advances per action, 3 fills it,
                // 0 resets it and hides the countdown and the failure text, and any other step
                // changes nothing.
                case 104: {
                    int curStep = msg.getData().getInt("curStep");
                    int actionIndex = msg.getData().getInt("actionIndex");
                    int result = msg.getData().getInt("detectResult");
                    if (curStep == 1) {
                        // 动作进度从198度开始，按动作数量平分剩余的162度
                        float progress = 162.0f / liveConfig.actionCount * actionIndex + 198.0f;
                        coverView.setProgress(progress, processBarColor);
                    } else if (curStep == 3) {
                        // A detectResult of 0 draws the full ring in the progress color; any other
                        // value draws it in the fail color.
                        coverView.setProgress(360.0f, result == 0 ? processBarColor : failBarColor);
                    } else if (curStep == 0) {
                        coverView.setProgress(0.0f, processBarColor);
                        countdownText.setVisibility(View.INVISIBLE);
                        actionFailedText.setVisibility(View.GONE);
                    }
                    break;
                }
                // Message 105 shows quality tips: type 1 asks the user to hold the phone upright,
                // type 4 asks them to wait, and type 2 gets its text from qualityResult through
                // getMirroFailedMsg.
                case 105: {
                    String stepTip = null;
                    int tipsType = msg.getData().getInt("tipsType");
                    int qualityResult = msg.getData().getInt("qualityResult");
                    tipsText.setVisibility(View.VISIBLE);
                    if (tipsType == 1) {
                        stepTip =
                                getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_livenessHomePromptVerticalText)));
                    } else if (tipsType == 4) {
                        stepTip =
                                getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_liveness_home_promptWait_text)));
                    } else if (tipsType == 2) {
                        stepTip = getMirroFailedMsg(qualityResult);
                    }
                    lastTipsType = tipsType;
                    // A null or empty tip (any other type, or an empty mirror message) leaves the
                    // previous text on screen even though the view is made visible.
                    if (!TextUtils.isEmpty(stepTip)) {
                        tipsText.setText(stepTip);
                    }
                    break;
                }
                case 106: {
                    progressLayout.setVisibility(View.VISIBLE);
                    // Marks when loading appeared. onDetectFinish uses this time to keep the
                    // spinner visible for at least 500 ms.
                    startTime = System.currentTimeMillis();
                    break;
                }
                // Message 107 carries the final result from onDetectFinish, possibly delayed, into
                // finishWithResult.
                case 107: {
                    Bundle bundle = msg.getData();
                    String delta = bundle.getString("delta");
                    ErrorCode newErrorCode = (ErrorCode) bundle.getSerializable("failedType");
                    finishWithResult(newErrorCode, delta);
                    break;
                }
                // Messages 108 and 118 end the activity with an init error code; the isFinishing
                // guard means only the first such message reports to mManagerImpl.
                case 108:
                case 118: {
                    int resultCode = msg.getData().getInt("resultCode");
                    String resultMsg = msg.getData().getString("resultMsg");
                    if (!ActionLivenessActivity.this.isFinishing()) {
                        ActionLivenessActivity.this.finish();
                        mManagerImpl.finishDetect(resultCode, resultMsg, "");
                    }
                    break;
                }
                case 109: {
                    progressLayout.setVisibility(View.GONE);
                    break;
                }
                // Message 110 is posted by onDetectFinish before the result message, so detection,
                // preview and sound stop first.
                case 110: {
                    cancelLiveness();
                    break;
                }
                case 111: {
                    // 超时提示打开摄像头失败
                    if (((LivenessPresenter) getPresenter()).cameraData != null) {
                        return;
                    }
                    Analytics.project = projectName;
                    ErrorCode errorCode = ErrorCode.DEVICE_NOT_SUPPORT;
                    JSONObject jsonObject = null;
                    try {
                        JSONObject event = new JSONObject();
                        event.put("type", "track");
                        event.put("project", Analytics.project);
                        event.put("event_id", UUID.randomUUID().toString());
                        event.put("time", System.currentTimeMillis());
                        event.put("event", "fail_liveness:DEVICE_NOT_SUPPORT");
                        JSONObject properties = new JSONObject();
                        properties.put("liveness", livenessType);
                        properties.put("biz_token", bizToken);
                        properties.put("try_times", 0);
                        // The event index is a shared static counter, incremented once per event
                        // built anywhere in this class.
                        properties.put("index", ++Analytics.eventIndex);
                        event.put("properties", properties);
                        Analytics.lastEvent = "fail_liveness:DEVICE_NOT_SUPPORT";
                        jsonObject = event;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // When building the JSON fails, jsonObject stays null and null is what gets
                    // enqueued.
                    LogBuffer.enqueueLog(jsonObject);
                    finishWithResult(errorCode, "");
                    break;
                }
                // Message 113 only hides the background shade; it is what stopPreviewView posts.
                case 113: {
                    bgShadeView.setVisibility(View.GONE);
                    break;
                }
                case 115: {
                    coverView.startBlurAnimation();
                    break;
                }
                case 116: {
                    coverView.stopBlurAnimation();
                    break;
                }
                // Message 117 forwards a frame and its size to the cover view's blur effect,
                // together with the id of the presenter's current camera.
                case 117: {
                    Bundle bundle = msg.getData();
                    byte[] yuvData = bundle.getByteArray("blur_data");
                    int width = bundle.getInt("image_width");
                    int height = bundle.getInt("image_height");
                    coverView.setBlurData(yuvData, width, height, ((LivenessPresenter) getPresenter()).mCameraManager.getCameraId());
                    break;
                }
                // Message 119 shows an action failure hint: it stops the countdown, the sound and
                // the tips, resets the guide animation, and shows the text for errorType.
                case 119: {
                    int errorType = msg.getData().getInt("action_error_type");
                    if (null != countDownTimer) {
                        countDownTimer.cancel();
                    }
                    countdownText.setVisibility(View.GONE);
                    soundPlayer.stop();
                    tipsText.setVisibility(View.GONE);
                    ((Activity) animationHelper.context).runOnUiThread(new ResetAnimationRunnable(animationHelper));
                    actionFailedText.setVisibility(View.VISIBLE);
                    String value = "";
                    // Error types map to texts as 1 correct action, 2 coherence, 4 no face, 5 face
                    // location, 6 face lost, 7 action speed, 8 occlusion, 9 mask; any other type
                    // (for example 3) shows an empty failure text.
                    if (errorType == 1) {
                        value = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_livenessHomePromptCorrectActionText)));
                    } else if (errorType == 2) {
                        value = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_livenessHomePromptCoherenceText)));
                    } else if (errorType == 4) {
                        value = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_livenessHomePromptNoFaceText)));
                    } else if (errorType == 5) {
                        value = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_livenessHomePromptFaceLocationText)));
                    } else if (errorType == 6) {
                        value = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_livenessHomePromptFaceLostText)));
                    } else if (errorType == 7) {
                        value = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_livenessHomePromptActionSpeedText)));
                    } else if (errorType == 8) {
                        value = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_livenessHomePromptOcclusionText)));
                    } else if (errorType == 9) {
                        value = getResources().getString(AppContextHolder.getInstance(ActionLivenessActivity.this).getStringId(getString(R.string.key_livenessHomePromptMaskText)));
                    }
                    actionFailedText.setText(value);
                    break;
                }
                // Case 120 has no break, so it hides the failure text and then falls into case
                // 121, which restarts detection; 121 alone is what startPreviewView posts.
                case 120: {
                    actionFailedText.setVisibility(View.GONE);
                }
                case 121: {
                    ((LivenessPresenter) getPresenter()).startDetect();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Stops the countdown, detection, camera preview, guide animation and sound, and sets the
     * cover view to mode -1; it does not finish the activity, so callers either finish or restart
     * detection afterwards.
     */
    public final void cancelLiveness() {
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        ((LivenessPresenter) getPresenter()).stopDetect();
        DetectBasePresenter presenter = getPresenter();
        // A null camera inside the manager, or a failing stopPreview, is caught here, so the steps
        // after it still run.
        try {
            CameraManager cameraManager = presenter.mCameraManager;
            if (cameraManager != null) {
                cameraManager.camera.stopPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((Activity) animationHelper.context).runOnUiThread(new HideAnimationRunnable(animationHelper));
        coverView.setMode(-1);
        soundPlayer.stop();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.action_liveness_activity;
    }

    @Override
    public String getVideoKey() {
        return videoKey;
    }

    @Override
    public DetectBasePresenter createPresenter() {
        return new LivenessPresenter();
    }

    @Override
    public int getCancelCount() {
        return cancelCount;
    }

    /**
     * Posts 106, which shows the spinner and records startTime for the 500 ms minimum in
     * onDetectFinish.
     */
    @Override
    public void showLoading() {
        sendUiMessage(106, new Bundle());
    }

    /**
     * Builds a new parameter set for the presenter from liveConfig and the fields set in initData;
     * liveConfig is only assigned in initData, so this must not run before it.
     */
    @Override
    public DetectParams getDetectParams() {
        DetectParams params = new DetectParams();
        params.qualityMode = liveConfig.qualityMode;
        params.detectMode = liveConfig.detectMode;
        params.bizToken = bizToken;
        params.timeoutSeconds = liveConfig.timeoutSeconds;
        // Each model path is read from prefs under its own DetectMode key.
        params.rectModelPath = PrefsStore.getModelPath(this, DetectMode.RECT);
        params.lmkModelPath = PrefsStore.getModelPath(this, DetectMode.LMK);
        params.actionModelPath = PrefsStore.getModelPath(this, DetectMode.ACTION);
        params.actionCount = liveConfig.actionCount;
        params.actionSequence = liveConfig.actionSequence;
        params.verticalCheckType = verticalCheckType;
        params.platform = sdkType;
        params.recordType = liveConfig.recordType;
        RenlaRelLiveConfig config = new RenlaRelLiveConfig();
        config.setFace_center_rectX(liveConfig.faceCenterRectX);
        config.setFace_center_rectY(liveConfig.faceCenterRectY);
        config.setFace_eye_occlusion(liveConfig.faceEyeOcclusion);
        config.setFace_gaussian_blur(liveConfig.faceGaussianBlur);
        config.setFace_max_brightness(liveConfig.faceMaxBrightness);
        config.setFace_max_offset_scale(liveConfig.faceMaxOffsetScale);
        config.setFace_max_size_ratio(liveConfig.faceMaxSizeRatio);
        config.setFace_min_brightness(liveConfig.faceMinBrightness);
        config.setFace_min_size_ratio(liveConfig.faceMinSizeRatio);
        config.setFace_motion_blur(liveConfig.faceMotionBlur);
        config.setFace_mouth_occlusion(liveConfig.faceMouthOcclusion);
        config.setFace_pitch(liveConfig.facePitch);
        config.setFace_yaw(liveConfig.faceYaw);
        // A holdingMode of 0 forces need_holding to 0 whatever needHolding says; any other mode
        // passes needHolding through unchanged.
        if (liveConfig.holdingMode == 0) {
            config.setNeed_holding(0);
        } else {
            config.setNeed_holding(liveConfig.needHolding);
        }
        config.setDetectMultiFace(liveConfig.detectMultiFace);
        config.setFaceDetectMinFace(liveConfig.faceDetectMinFace);
        config.setFaceChooseMinSize(liveConfig.faceChooseMinSize);
        params.liveConfig = config;
        DetectConfig detectConfig = new DetectConfig();
        detectConfig.actionCheckMode = liveConfig.actionCheckMode;
        detectConfig.eyeBlinkThreshold = liveConfig.eyeBlinkThreshold;
        detectConfig.pitchThreshold = liveConfig.pitchThreshold;
        detectConfig.mouthOpenFrames = liveConfig.mouthOpenFrames;
        detectConfig.pitchFrames = liveConfig.pitchFrames;
        detectConfig.mouthOpenThreshold = liveConfig.mouthOpenThreshold;
        detectConfig.eyeBlinkFrames = liveConfig.eyeBlinkFrames;
        detectConfig.yawFrames = liveConfig.yawFrames;
        detectConfig.yawThreshold = liveConfig.yawThreshold;
        params.detectConfig = detectConfig;
        // The six detection switches are passed to ExtraParams in this fixed positional order,
        // which must match its constructor.
        params.extraParams = new ExtraParams(liveConfig.maskDetect, liveConfig.occlusionDetect, liveConfig.blurDetect,
                liveConfig.brightnessDetect, liveConfig.multiFaceDetect, liveConfig.faceLostDetect);
        return params;
    }

    /**
     * Reports the result once: after finish() has been called, isFinishing is true and later calls
     * do nothing. On LIVENESS_FINISH it may also fetch the best normal and mirror images from the
     * native detector first; both fetches run when lowLightMode and strictMode are both set.
     */
    public final void finishWithResult(ErrorCode errorCode, String delta) {
        if (!this.isFinishing()) {
            if (errorCode == ErrorCode.LIVENESS_FINISH && liveConfig.lowLightMode) {
                LivenessState detector = LivenessDetector.getInstance().jni;
                byte[] imageBest;
                // The handle check and the native call happen under the same
                // LivenessState.class lock that the reset path in the click listener uses.
                synchronized (LivenessState.class) {
                    long handle = detector.handle;
                    if (handle == 0L) {
                        imageBest = null;
                    } else {
                        imageBest = detector.nativeLib.nativeActionGetImageBest(handle);
                    }
                }
                String lowLightImage = null;
                if (imageBest != null) {
                    // Base64.DEFAULT output contains line breaks every 76 characters; receivers
                    // get the string exactly as encoded.
                    lowLightImage = Base64.encodeToString(imageBest, Base64.DEFAULT);
                }
                mManagerImpl.notifyImage(lowLightImage);
            }
            if (errorCode == ErrorCode.LIVENESS_FINISH && liveConfig.strictMode) {
                LivenessState detector = LivenessDetector.getInstance().jni;
                byte[] imageBest;
                synchronized (LivenessState.class) {
                    long handle = detector.handle;
                    if (handle == 0L) {
                        imageBest = null;
                    } else {
                        imageBest = detector.nativeLib.nativeActionGetMirrorImageBest(handle);
                    }
                }
                String mirrorImage = null;
                if (imageBest != null) {
                    mirrorImage = Base64.encodeToString(imageBest, Base64.DEFAULT);
                }
                // The mirror image is only delivered when a callback is registered on the manager;
                // otherwise it is fetched and dropped.
                RenlaRelMirrorImageCallBack mirrorCallBack = mManagerImpl.mirrorImageCallBack;
                if (mirrorCallBack != null) {
                    mirrorCallBack.onMirrorImageCallBack(mirrorImage);
                }
            }
            // finish() is called before notifyDetectResult, so the guard at the top rejects any
            // re-entrant call made during the notification.
            finish();
            this.mManagerImpl.notifyDetectResult(errorCode, delta, ((LivenessPresenter) getPresenter()).liveInputImages);
        }
    }

    /**
     * Maps the native result code to an error, computes the delta through the presenter, and posts
     * 110 (cancel) and then 107 (finish), keeping the loading spinner up for at least 500 ms.
     */
    @Override
    public void onDetectFinish(int reCode) {
        sendUiMessage(110, new Bundle());

        // reCode 3 maps to DETECT_TIMEOUT, 0 to LIVENESS_FINISH, 11 to VIDEO_RECORD_FAIL, and
        // every other value to LIVENESS_FAILURE.
        ErrorCode errorCode = reCode == 3 ? ErrorCode.DETECT_TIMEOUT : reCode == 0 ? ErrorCode.LIVENESS_FINISH :
                reCode == 11 ? ErrorCode.VIDEO_RECORD_FAIL : ErrorCode.LIVENESS_FAILURE;
        String delta = ((LivenessPresenter) this.getPresenter()).getDelta(reCode, errorCode);

        Bundle bundle = new Bundle();
        bundle.putString("delta", delta);
        bundle.putSerializable("failedType", errorCode);

        // Worked example: loading shown at t = 1000 ms and finish at t = 1200 ms gives 200 < 500,
        // so 107 is delayed by 300 ms; if loading was never shown, startTime is 0 and 107 is
        // posted at once.
        if (System.currentTimeMillis() - startTime >= 500) {
            sendUiMessage(107, bundle);
        } else {
            long delayMill = 500 - (System.currentTimeMillis() - startTime);
            sendUiMessageDelayed(107, bundle, delayMill);
        }

    }

    /**
     * Posts 117 with the frame bytes and size; the array is placed in the Bundle, not copied here.
     */
    @Override
    public void setBlurData(final byte[] blurData, int imageWidth, int imageHeight) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("blur_data", blurData);
        bundle.putInt("image_width", imageWidth);
        bundle.putInt("image_height", imageHeight);
        sendUiMessage(117, bundle);
    }

    @Override
    public void startBlurAnimation() {
        sendUiMessage(115, new Bundle());
    }

    @Override
    public void stopBlurAnimation() {
        sendUiMessage(116, new Bundle());
    }

    /**
     * Unlike the other callbacks, this one calls the GL view directly on the caller's thread
     * instead of posting a message.
     */
    @Override
    public void setFrameDetector(CameraManager mCameraManager, CameraPreviewRenderer.PreviewFrameCallback instance) {
        cameraView.initRenderer(mCameraManager, instance);
    }

    /**
     * Writes the mode under the misspelled key that message 101 reads.
     */
    @Override
    public void setCoverMode(int mode) {
        Bundle tipBundle = new Bundle();
        tipBundle.putInt("corverViewMode", mode);
        sendUiMessage(101, tipBundle);
    }

    /**
     * Despite its name, this only posts 113, which hides the background shade.
     */
    @Override
    public void stopPreviewView() {
        sendUiMessage(113, new Bundle());
    }

    /**
     * Posts 121, which restarts detection through the presenter.
     */
    @Override
    public void startPreviewView() {
        sendUiMessage(121, new Bundle());
    }

    @Override
    public void showTips(int tipsType, int qualityResult) {
        Bundle tipBundle = new Bundle();
        tipBundle.putInt("tipsType", tipsType);
        tipBundle.putInt("qualityResult", qualityResult);
        sendUiMessage(105, tipBundle);
    }

    @Override
    public void showHint(int errorType) {
        Bundle bundle = new Bundle();
        bundle.putInt("action_error_type", errorType);
        sendUiMessage(119, bundle);
    }

    /**
     * curStep selects the ring behaviour in message 104: 0 reset, 1 per-action progress, 3 final.
     */
    @Override
    public void showStep(int curStep, int actionIndex, int detectResult) {
        Bundle bundle = new Bundle();
        bundle.putInt("curStep", curStep);
        bundle.putInt("actionIndex", actionIndex);
        bundle.putInt("detectResult", detectResult);
        sendUiMessage(104, bundle);
    }

    /**
     * actionIndex 0 marks the first action, which skips the "well done" sound in message 102.
     */
    @Override
    public void showProgress(int actionIndex, int currentAction) {
        Bundle tipBundle = new Bundle();
        tipBundle.putInt("actionIndex", actionIndex);
        tipBundle.putInt("currentAction", currentAction);
        sendUiMessage(102, tipBundle);
    }

    /**
     * Posts 108 with the error's code and message; initData also calls this from its catch blocks,
     * so the activity finishes after initData returns.
     */
    @Override
    public void initFailed(ErrorCode errorCode) {
        int resultCode = errorCode.code;
        String resultMsg = errorCode.message;
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", resultCode);
        bundle.putString("resultMsg", resultMsg);
        sendUiMessage(108, bundle);
    }

    /**
     * Uses views bound in initView, so initView must run first; it also binds guideImage itself. A
     * failure while setting up the guide image returns early and skips everything after it,
     * including the close icon, logo, volume, prompt styling and the enter event.
     */
    @Override
    public void initData() {
        LivenessPrefs.setLivenessType(this, livenessType);
        if (LivenessPrefs.isWhiteBalance(this)) {
            bgShadeView.setVisibility(View.VISIBLE);
        } else {
            bgShadeView.setVisibility(View.GONE);
        }

        videoKey = getIntent().getStringExtra("videoKey");

        // The sound player must exist before any message 102, 119 or cancelLiveness runs, since
        // those call it without a null check.
        soundPlayer = new SoundPlayer(this);
        Drawable drawableClose = multiModeResourceHelper.loadDrawable(getString(R.string.key_mouth_close));
        Drawable drawableOpen = multiModeResourceHelper.loadDrawable(getString(R.string.key_mouth_open));
        mouthAnimation = new AnimationDrawable();
        // Each animation gets frames only when both of its drawables load; otherwise it stays
        // empty but non-null, so message 102 can still start it. Two 500 ms frames make a 1 s
        // loop.
        if (drawableClose != null && drawableOpen != null) {
            mouthAnimation.addFrame(drawableClose, 500);
            mouthAnimation.addFrame(drawableOpen, 500);
        }
        mouthAnimation.setOneShot(false);

        drawableOpen = multiModeResourceHelper.loadDrawable(getString(R.string.key_eye_open));
        drawableClose = multiModeResourceHelper.loadDrawable(getString(R.string.key_eye_close));
        eyeAnimation = new AnimationDrawable();
        if (drawableOpen != null && drawableClose != null) {
            eyeAnimation.addFrame(drawableOpen, 500);
            eyeAnimation.addFrame(drawableClose, 500);
        }
        eyeAnimation.setOneShot(false);

        drawableOpen = multiModeResourceHelper.loadDrawable(getString(R.string.key_nod_up));
        drawableClose = multiModeResourceHelper.loadDrawable(getString(R.string.key_nod_down));
        nodAnimation = new AnimationDrawable();
        if (drawableOpen != null && drawableClose != null) {
            nodAnimation.addFrame(drawableOpen, 500);
            nodAnimation.addFrame(drawableClose, 500);
        }
        nodAnimation.setOneShot(false);

        drawableOpen = multiModeResourceHelper.loadDrawable(getString(R.string.key_shakehead_left));
        drawableClose = multiModeResourceHelper.loadDrawable(getString(R.string.key_shakehead_right));
        shakeAnimation = new AnimationDrawable();
        if (drawableOpen != null && drawableClose != null) {
            shakeAnimation.addFrame(drawableOpen, 500);
            shakeAnimation.addFrame(drawableClose, 500);
        }
        shakeAnimation.setOneShot(false);

        // From here on liveConfig is set, which getDetectParams and message 104 depend on.
        liveConfig = LivenessPrefs.getLivenessConfig(getContext());
        // Total time is timeoutSeconds * 1000 ms with one-second ticks; reaching zero does nothing
        // here, because this timer only updates the countdown text.
        countDownTimer = new CountDownTimer(liveConfig.timeoutSeconds * 1000, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
            }
        };
        sdkType = LivenessPrefs.getPlatform(getContext());
        // Platform 1 selects one project name for analytics; any other value selects the other.
        projectName = sdkType == 1 ? "liveness-sdk" : "SampleProject";
        actionOrder = liveConfig.actionSequence;
        bizToken = LivenessPrefs.getBizToken(getContext());
        verticalCheckType = getIntent().getIntExtra("verticalCheckType", 0);
        int color = AppContextHolder.getInstance(this).getColorId(getString(R.string.key_liveness_home_processBar_color));
        processBarColor = getResources().getColor(color);
        failBarColor = getResources().getColor(AppContextHolder.getInstance(this).getColorId(getString(R.string.key_liveness_home_validationFailProcessBar_color)));
        /**
         * set loadingBar
         */
        Animation rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.renlarel_liveness_progress_circle_shape);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        Drawable drawable = multiModeResourceHelper.loadDrawable(getString(R.string.key_liveness_home_loadingIcon_material));
        if (drawable != null) {
            loadingBar.setIndeterminateDrawable(drawable);
            loadingBar.startAnimation(rotateAnimation);
        }
        guideImage = (ImageView) findViewById(R.id.image_animation);
        animationHelper = new AnimatedShadeView(this, guideImage);
        try {
            Drawable guidDrawable = multiModeResourceHelper.loadDrawable(getString(R.string.key_liveness_look_mirror));
            if (guidDrawable != null) {
                guideImage.setBackgroundDrawable(guidDrawable);
            }
            // The same dimension resource sets both width and height, so the guide image is
            // square.
            int imageSize = AppContextHolder.getInstance(this).getDimenId(getString(R.string.key_livenessGuideImageSize));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(imageSize);
            layoutParams.height = getResources().getDimensionPixelSize(imageSize);
        } catch (Throwable e) {
            initFailed(ErrorCode.FACE_INIT_FAIL);
            return;
        }
        Drawable closeDrawable = multiModeResourceHelper.loadDrawable(getString(R.string.key_liveness_home_closeIcon_material));
        if (closeDrawable != null) {
            closeIcon.setImageDrawable(closeDrawable);
        }
        // These are resource ids resolved by name; updateTopTips checks them for 0 before applying
        // them.
        upperInfoColor = AppContextHolder.getInstance(this).getColorId(getResources().getString(R.string.key_liveness_home_upperinfotext_fontcolor));
        upperInfoFontSize = AppContextHolder.getInstance(this).getDimenId(getResources().getString(R.string.key_liveness_home_upperinfotext_fontsize));
        updateTopTips();
        int logoType = LivenessPrefs.getOptionCode(this);
        // 设置logoView
        if (logoType == 1) {
            logoView.setVisibility(View.GONE);
        } else if (logoType == 2) {
            logoView.setVisibility(View.GONE);
            logoFileName = getIntent().getStringExtra("logoFileName");
            if (!"".equals(logoFileName)) {
                int logoId = AppContextHolder.getInstance(this).getDrawableId(logoFileName);
                if (logoId != View.NO_ID) {
                    Drawable localDrawable = getResources().getDrawable(logoId);
                    logoView.setImageDrawable(localDrawable);
                    logoView.setVisibility(View.VISIBLE);
                }
            }
        }
        boolean silentMode = (Boolean) PrefsStore.get(this,
                "silent_mode", Boolean.valueOf(false));
        boolean autoAdjustVolume = (Boolean) PrefsStore.get(this,
                "auto_adjust_volume", Boolean.valueOf(false));
        // Silent mode saves the current music volume and sets it to 0; any exception here is
        // ignored and setup continues.
        if (silentMode) {
            try {
                audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                savedVolume = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        0, AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception e) {
            }
        } else if (autoAdjustVolume) {
            int suggestedVolume = (Integer) PrefsStore.get(this,
                    "suggest_volume", Integer.valueOf(50));
            // The suggested volume is a percentage, clamped to 0..100 and defaulting to 50.
            if (suggestedVolume > 100) {
                suggestedVolume = 100;
            }
            try {
                if (suggestedVolume < 0) {
                    suggestedVolume = 0;
                }
                audioManager = (AudioManager) this
                        .getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Worked example: 50 % of a maximum of 15 gives (int) 7.5 = 7; the volume is only
                // raised, never lowered, when the current level is below that.
                int targetVolume = (int) (suggestedVolume / 100f * maxVolume);
                if (savedVolume < targetVolume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            targetVolume, AudioManager.FLAG_PLAY_SOUND);
                }
            } catch (Throwable e) {
                initFailed(ErrorCode.FACE_INIT_FAIL);
            }
        }
        promptColor = AppContextHolder.getInstance(this).getColorId(getResources().getString(R.string.key_liveness_home_prompt_color));
        promptSize = AppContextHolder.getInstance(this).getDimenId(getResources().getString(R.string.key_liveness_home_prompt_size));
        tipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(promptSize));
        tipsText.setTextColor(getResources().getColor(promptColor));
        // Logs the enter_liveness event with the same fields as the other track events built here.
        Analytics.project = projectName;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("type", "track");
            jsonObject.put("project", Analytics.project);
            jsonObject.put("event_id", UUID.randomUUID().toString());
            jsonObject.put("time", System.currentTimeMillis());
            jsonObject.put("event", "enter_liveness");
            JSONObject properties = new JSONObject();
            properties.put("liveness", livenessType);
            properties.put("biz_token", bizToken);
            properties.put("try_times", 0);
            properties.put("index", ++Analytics.eventIndex);
            jsonObject.put("properties", properties);
            Analytics.lastEvent = "enter_liveness";
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        LogBuffer.enqueueLog(jsonObject);
    }

    /**
     * Reads the upper info text from SettingsCache on each call; an empty value leaves the current
     * text and style, and zero resource ids leave the layout's default size or color.
     */
    public final void updateTopTips() {
        upperInfoText = SettingsCache.getValue("livenessHomeUpperInfoTextContent");
        if (!TextUtils.isEmpty(upperInfoText)) {
            topTipsText.setText(upperInfoText);
            if (0 != upperInfoFontSize) {
                topTipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(upperInfoFontSize));
            }
            if (0 != upperInfoColor) {
                topTipsText.setTextColor(getResources().getColor(upperInfoColor));
            }
        }
    }

    /**
     * Binds the views and creates the single click listener that both the close button and the
     * quit dialogs use; guideImage is bound later in initData.
     */
    @Override
    public void initView() {
        clickListener = new ActivityClickListener(this);
        coverView = (CoverView) findViewById(R.id.livess_layout_coverview);
        countdownText = (TextView) findViewById(R.id.tv_the_countdown);
        cameraView = (CameraGLSurfaceView) findViewById(R.id.liveness_layout_cameraView);
        bgShadeView = (ImageView) findViewById(R.id.iv_bg_color_shade);
        progressLayout = (LinearLayout) findViewById(R.id.ll_progress_bar);
        loadingBar = (ProgressBar) findViewById(R.id.pb_renlarel_load);
        logoView = (ImageView) findViewById(R.id.iv_renlarel_powerby);
        closeIcon = (ImageView) this.findViewById(R.id.iv_liveness_homepage_close);
        closeButtonLayout = (LinearLayout) this.findViewById(R.id.ll_action_close);
        closeButtonLayout.setOnClickListener(clickListener);
        topTipsText = (TextView) findViewById(R.id.tv_liveness_top_tips);
        tipsText = (TextView) findViewById(R.id.tv_tips_text);
        actionFailedText = (TextView) findViewById(R.id.tv_tips_action_failed);
    }

    /**
     * On success, posts the layout message, a delayed 112, and the two-second camera-data check
     * 111, and sets cover mode 0 directly on the caller's thread; on failure it posts 111 at once.
     */
    @Override
    public void onCameraOpened(boolean opened) {
        if (opened) {
            Bundle mirror = new Bundle();
            mirror.putInt("cameraWidth", ((LivenessPresenter) getPresenter()).getCameraWidth());
            mirror.putInt("cameraHeight", ((LivenessPresenter) getPresenter()).getCameraHeight());
            sendUiMessage(100, mirror);
            sendUiMessageDelayed(112, new Bundle(),
                    500);
            coverView.setMode(0);
            sendUiMessageDelayed(111,
                    new Bundle(), 2000);
            return;
        }
        sendUiMessage(111, new Bundle());
    }

    /**
     * Each call builds a new Message, so a Bundle is never shared between two queued messages.
     */
    public final void sendUiMessageDelayed(int msgWhat, Bundle bundle,
                                           long delayMillis) {
        Message msg = new Message();
        msg.what = msgWhat;
        msg.setData(bundle);
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    public final void sendUiMessage(int msgWhat, Bundle bundle) {
        Message msg = new Message();
        msg.what = msgWhat;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Leaving the screen without finishing counts as a failure: it logs go_to_background and
     * finishes with GO_TO_BACKGROUND. Because finishWithResult calls finish(), the following
     * isFinishing check is then true and release runs in the same onPause.
     */
    @Override
    public void onPause() {
        try {
            cameraView.onPause();
            // The volume is restored on every pause, whether the activity is finishing or not.
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        savedVolume, AudioManager.FLAG_PLAY_SOUND);
            }
            if (!isFinishing()) {
                Analytics.project = projectName;
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "track");
                    jsonObject.put("project", Analytics.project);
                    jsonObject.put("event_id", UUID.randomUUID().toString());
                    jsonObject.put("time", System.currentTimeMillis());
                    jsonObject.put("event", "fail_liveness:go_to_background");
                    JSONObject properties = new JSONObject();
                    properties.put("liveness", livenessType);
                    properties.put("biz_token", bizToken);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    jsonObject.put("properties", properties);
                    Analytics.lastEvent = "fail_liveness:go_to_background";
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonObject = null;
                }
                LogBuffer.enqueueLog(jsonObject);
                ErrorCode errorCode = ErrorCode.GO_TO_BACKGROUND;
                // reCode -1 is passed to getDelta for this case, separate from the native result
                // codes handled in onDetectFinish.
                this.finishWithResult(errorCode, ((LivenessPresenter) this.getPresenter()).getDelta(-1, errorCode));
            }
            if (isFinishing()) {
                release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Stops detection, closes the camera, pauses the GL view, detaches the presenter, drops all
     * pending handler messages (including a delayed 107 or 111), and frees the MediaPlayer. Any
     * Throwable is swallowed, and if one is thrown before the flag is set, a later call tries
     * again.
     */
    public final void release() {
        try {
            if (!isReleased) {
                ((LivenessPresenter) getPresenter()).stopDetect();
                ((LivenessPresenter) getPresenter()).closeCamera();
                cameraView.onPause();
                ((LivenessPresenter) getPresenter()).detach();
                if (mHandler != null) {
                    // Removing the queued messages stops delayed callbacks from touching views or
                    // finishing again after teardown.
                    mHandler.removeCallbacksAndMessages(null);
                }
                if (soundPlayer != null) {
                    try {
                        // The sound callback is cleared before the player is reset and released,
                        // and the field is nulled so stop and play no longer see the released
                        // player.
                        soundPlayer.callback = null;
                        MediaPlayer mediaPlayer = soundPlayer.mediaPlayer;
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            soundPlayer.mediaPlayer.release();
                            soundPlayer.mediaPlayer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isReleased = true;
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Opens the camera on every resume; the outcome comes back through onCameraOpened.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((LivenessPresenter) getPresenter()).openCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The back key shows the quit dialog (style 2 or the default), logs click_quit_icon, pauses
     * detection with cancelLiveness, and consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final int dialogStyle = LivenessPrefs.getDialogStyle(this);
            alertDialog = dialogStyle == 2 ? mDialogUtil.showQuitDialogStyle2(clickListener) : mDialogUtil.showQuitDialog(clickListener);
            Analytics.project = projectName;
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("type", "track");
                jsonObject.put("project", Analytics.project);
                jsonObject.put("event_id", UUID.randomUUID().toString());
                jsonObject.put("time", System.currentTimeMillis());
                jsonObject.put("event", "click_quit_icon");
                JSONObject properties = new JSONObject();
                properties.put("liveness", livenessType);
                properties.put("biz_token", bizToken);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                jsonObject.put("properties", properties);
                Analytics.lastEvent = "click_quit_icon";
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObject = null;
            }
            LogBuffer.enqueueLog(jsonObject);
            cancelLiveness();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the activity through a WeakReference, so dialogs and views keeping this listener do
     * not keep the activity reachable; it handles three groups of ids: close, stay and confirm
     * quit.
     */
    public static class ActivityClickListener implements View.OnClickListener {
        public WeakReference<ActionLivenessActivity> activityRef;

        public ActivityClickListener(ActionLivenessActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View view) {
            ActionLivenessActivity livenesActivity = this.activityRef.get();

            // Clicks that arrive after the activity is gone or finishing are ignored.
            if (livenesActivity == null || livenesActivity.isFinishing()) {
                return;
            }

            if (view.getId() == R.id.ll_action_close) {
                // Opens a new quit dialog only when none is showing, so repeated taps on close do
                // not stack dialogs or log extra events.
                if (livenesActivity.alertDialog == null || !livenesActivity.alertDialog.isShowing()) {
                    final int dialogStyle = LivenessPrefs.getDialogStyle(livenesActivity);
                    livenesActivity.alertDialog = dialogStyle == 2 ? livenesActivity.mDialogUtil.showQuitDialogStyle2(livenesActivity.clickListener) : livenesActivity.mDialogUtil.showQuitDialog(livenesActivity.clickListener);
                    Analytics.project = livenesActivity.projectName;
                    JSONObject jsonObject = null;
                    try {
                        JSONObject event = new JSONObject();
                        event.put("type", "track");
                        event.put("project", Analytics.project);
                        event.put("event_id", UUID.randomUUID().toString());
                        event.put("time", System.currentTimeMillis());
                        event.put("event", "click_quit_icon");
                        JSONObject properties = new JSONObject();
                        properties.put("liveness", livenesActivity.livenessType);
                        properties.put("biz_token", livenesActivity.bizToken);
                        properties.put("try_times", 0);
                        properties.put("index", ++Analytics.eventIndex);
                        event.put("properties", properties);
                        Analytics.lastEvent = "click_quit_icon";
                        jsonObject = event;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogBuffer.enqueueLog(jsonObject);
                    livenesActivity.cancelLiveness();
                }
            } else if (view.getId() == R.id.tv_renlarel_dialog_left || view.getId() == R.id.bt_renlarel_dialog_right) { // 取消退出
                if (null != livenesActivity.alertDialog) {
                    livenesActivity.alertDialog.dismiss();
                }
                Analytics.project = livenesActivity.projectName;
                JSONObject jsonObject = null;
                try {
                    JSONObject event = new JSONObject();
                    event.put("type", "track");
                    event.put("project", Analytics.project);
                    event.put("event_id", UUID.randomUUID().toString());
                    event.put("time", System.currentTimeMillis());
                    event.put("event", "click_cancel_quit");
                    JSONObject properties = new JSONObject();
                    properties.put("liveness", livenesActivity.livenessType);
                    properties.put("biz_token", livenesActivity.bizToken);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    event.put("properties", properties);
                    Analytics.lastEvent = "click_cancel_quit";
                    jsonObject = event;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogBuffer.enqueueLog(jsonObject);
                livenesActivity.cancelCount += 1;
                ((Activity) livenesActivity.animationHelper.context).runOnUiThread(new ResetAnimationRunnable(livenesActivity.animationHelper));

                Arrays.toString(livenesActivity.actionOrder);
                int[] actionOrder = livenesActivity.actionOrder;
                // 随机化基础动作
                if (actionOrder != null && actionOrder.length > 1) {
                    // With the front camera, only the first two actions are swapped, and only when
                    // there are more than two; an order of exactly two stays as it is.
                    if (livenesActivity.liveConfig.useFrontCamera) {
                        if (actionOrder.length > 2) {
                            livenesActivity.swapActions(actionOrder, 0, 1);
                        }
                    } else {
                        // Otherwise this is a Fisher–Yates shuffle. Worked example: for [1,2,3],
                        // size 3 with randIndex 0 gives [3,2,1], then size 2 with randIndex 1
                        // swaps index 1 with itself and leaves it unchanged.
                        for (int size = actionOrder.length; size > 1; size--) {
                            Random random = new Random();
                            int randIndex = random.nextInt(size);
                            livenesActivity.swapActions(actionOrder, size - 1, randIndex);
                        }
                    }
                }
                Arrays.toString(livenesActivity.actionOrder);
                LivenessPresenter presenter = (LivenessPresenter) livenesActivity.getPresenter();
                int[] newOrder = livenesActivity.actionOrder;
                // 重置检测状态与动作队列
                try {
                    // Puts the presenter's step, index, action and result back to -1 before
                    // detection restarts.
                    presenter.curStep = -1;
                    presenter.actionIndex = -1;
                    presenter.currentAction = -1;
                    presenter.detectResult = -1;
                    // Hands the reshuffled order to the presenter's params; the native queue gets
                    // the same array next.
                    presenter.detectParams.actionSequence = newOrder;
                    LivenessState detector = LivenessDetector.getInstance().jni;
                    // The handle is read and used under the LivenessState.class lock that
                    // finishWithResult also takes; a zero handle skips the native call. The queue
                    // is replaced first and the detector is reset second, each under its own lock.
                    synchronized (LivenessState.class) {
                        long handle = detector.handle;
                        if (handle != 0L) {
                            detector.nativeLib.nativeResetActionQueue(handle, newOrder);
                        }
                    }
                    LivenessState resetDetector = LivenessDetector.getInstance().jni;
                    synchronized (LivenessState.class) {
                        long handle = resetDetector.handle;
                        if (handle != 0L) {
                            resetDetector.nativeLib.nativeActionDetectReset(handle);
                        }
                    }
                    // Clears the in-memory image list and recreates the image directory empty; the
                    // whole reset block is in one try, so a failure is printed and the restart
                    // below still runs.
                    presenter.imageList.clear();
                    File file = new File(presenter.imageDir);
                    if (file.exists()) {
                        PrefsStore.deleteFile(file);
                    }
                    file.mkdir();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Resets the camera renderer before detection restarts, then keeps the screen on
                // for the new attempt.
                livenesActivity.cameraView.getCameraRender().reset();
                ((LivenessPresenter) livenesActivity.getPresenter()).startDetect();
                DeviceUtil.keepScreenOn(livenesActivity);
            } else if (view.getId() == R.id.tv_renlarel_dialog_right || view.getId() == R.id.bt_renlarel_dialog_left) { // 确认退出
                if (null != livenesActivity.alertDialog) {
                    livenesActivity.alertDialog.dismiss();
                }
                Analytics.project = livenesActivity.projectName;
                Analytics analytics = Analytics.InstanceHolder.instance;
                final JSONObject jsonObject = analytics.buildTrackEvent("click_confirm_quit", livenesActivity.bizToken, livenesActivity.livenessType);
                LogBuffer.enqueueLog(jsonObject);
                Analytics.project = livenesActivity.projectName;
                final JSONObject jsonObject1 = analytics.buildTrackEvent("fail_liveness:user_cancel", livenesActivity.bizToken, livenesActivity.livenessType);
                LogBuffer.enqueueLog(jsonObject1);
                livenesActivity.finishWithResult(ErrorCode.USER_CANCEL, null);
            }
        }
    }

    /**
     * 交换动作顺序中两个位置的动作
     */
    public final void swapActions(int[] arr, int offset, int autoIncrement) {

        // Arrays of length 0 or 1 are left alone, as are upper indices past the end; the callers
        // pass 0 and 1, or size - 1 and a nextInt result, so both indices are non-negative.
        if (arr.length <= 1) {
            return;
        }
        if (offset >= arr.length || autoIncrement >= arr.length) {
            return;
        }
        // Swapping an index with itself leaves the array unchanged, as happens when nextInt
        // returns size - 1.
        int tmpAction = arr[offset];
        arr[offset] = arr[autoIncrement];
        arr[autoIncrement] = tmpAction;

    }
}
