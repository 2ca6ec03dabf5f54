// Stand-in for the liveness SDK's native colour-flash liveness engine, whose library is not served:
// plain Java for the members the SDK calls. Each frame is judged from its own pixels (FaceFrame).
// Step 0 (look in the mirror) wants 2 frames in a row with a face of good quality (else quality 1
// no face, 5 too dark, 6 too bright). Step 1 (light EV) goes to 3 (too bright) when the frame's
// surroundings are brighter than 200 or a read EV (> 0) is above the high threshold, back to 0
// when the face goes or a read EV is below the low threshold, and on after 2 good frames: to 7
// (white balance, 3 frames) when white balance is on, else to 5. Step 3 returns to 0 once the
// surroundings are no longer too bright. Step 5 (flashing) counts the frames the screen flags
// while a face stays; once sequence length x frame interval of them are seen it ends at step 6
// with failed type 0; a lost face sends it back to 0. The best image is the last good face frame.
// The delta is the screen's result JSON with what it sent, encoded as the SDK's requests are.
package com.renlarel.action.fmp.liveness.lib.jni;

import com.renlarel.action.fmp.liveness.lib.callback.IDetectStatusCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RenlaRelFlashLiveDetector {
    private static final int BRIGHT_SURROUNDINGS = 200;
    private static final Map<Long, State> handles = new HashMap<>();
    private static long nextHandle = 1L;

    private static final class State {
        int needed;
        float evHigh;
        float evLow;
        boolean started;
        boolean whiteBalance;
        int step;
        int quality;
        int failedType = -1;
        int goodFrames;
        int flagged;
        float progress;
        int centre;
        int[] rect = new int[4];
        byte[] best;
    }

    public long nativeCreateFlashHandle(String bizToken, String deviceId, int detectParam, int sequenceLength,
                                        int frameInterval, int minFrames, float lightThreshold, String colors,
                                        float evHigh, float evLow, String colorSequence, byte[] rectModel,
                                        byte[] lmkModel, byte[] actionModel, int detectOption) {
        if (sequenceLength <= 0 || frameInterval <= 0) {
            return 0L;
        }
        synchronized (handles) {
            State state = new State();
            state.needed = sequenceLength * frameInterval;
            state.evHigh = evHigh;
            state.evLow = evLow;
            long handle = nextHandle++;
            handles.put(handle, state);
            return handle;
        }
    }

    public void nativeFlashSetConfig(long handle, float t1, float t2, float t3, float t4, float t5, float t6, float t7,
                                     float t8, float t9, float t10, float t11, float t12, float t13, int count1,
                                     int count2, int enabled, float ratio) {
    }

    public void nativeSetBadImageTypes(long handle, int phase, int[] badTypes) {
    }

    public void nativeEnableWhiteBalance(long handle, boolean enable) {
        State s = state(handle);
        if (s != null) {
            s.whiteBalance = enable;
        }
    }

    /** The native camera is not offered by this stand-in: nothing starts. */
    public boolean nativeStareDetectWithNDKCamera(long handle, int mode, long cameraHandle, IDetectStatusCallback callback) {
        return false;
    }

    public void nativeStartFlashLiveDetect(long handle) {
        State s = state(handle);
        if (s != null) {
            s.started = true;
            restart(s);
        }
    }

    public void nativeFlashDetectReset(long handle) {
        State s = state(handle);
        if (s != null) {
            restart(s);
            s.failedType = -1;
        }
    }

    public void nativeFlashRelease(long handle) {
        synchronized (handles) {
            handles.remove(handle);
        }
    }

    public void nativeFlashLiveDetect(long handle, byte[] frame, int width, int height, int orientation, boolean flagged,
                                      float ev, boolean hold) {
        State s = state(handle);
        if (s == null || !s.started || s.step == 6) {
            return;
        }
        FaceFrame face = new FaceFrame(frame, width, height);
        s.rect = face.rect;
        s.centre = face.centre;
        int q = face.quality();
        s.quality = q == FaceFrame.QUALITY_OK ? 0 : q == FaceFrame.QUALITY_TOO_DARK ? 5 : q == FaceFrame.QUALITY_TOO_BRIGHT ? 6 : 1;
        boolean good = s.quality == 0;
        if (good) {
            s.best = frame.clone();
        }
        switch (s.step) {
            case 0:
                s.goodFrames = good ? s.goodFrames + 1 : 0;
                if (s.goodFrames >= 2) {
                    s.step = 1;
                    s.goodFrames = 0;
                }
                break;
            case 1:
                if (face.border > BRIGHT_SURROUNDINGS || (ev > 0f && ev > s.evHigh)) {
                    s.step = 3;
                } else if (!good || (ev > 0f && ev < s.evLow)) {
                    restart(s);
                } else {
                    s.goodFrames++;
                    s.progress = s.goodFrames / 2f;
                    if (s.goodFrames >= 2) {
                        s.step = s.whiteBalance ? 7 : 5;
                        s.goodFrames = 0;
                        s.progress = 0f;
                    }
                }
                break;
            case 3:
                if (face.border <= BRIGHT_SURROUNDINGS) {
                    restart(s);
                }
                break;
            case 7:
                if (++s.goodFrames >= 3) {
                    s.step = 5;
                    s.goodFrames = 0;
                }
                break;
            case 5:
                if (!good) {
                    restart(s);
                } else if (flagged) {
                    s.flagged++;
                    s.progress = Math.min(1f, s.flagged / (float) s.needed);
                    if (s.flagged >= s.needed) {
                        s.step = 6;
                        s.failedType = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    public int getFlashCurrentStep(long handle) {
        State s = state(handle);
        return s == null ? 0 : s.step;
    }

    public int[] nativeGetCurFaceRect(long handle) {
        State s = state(handle);
        return s == null ? new int[4] : s.rect;
    }

    /** The failed quality as JSON, or "" while the face is good. */
    public String getFailedValue(long handle) {
        State s = state(handle);
        if (s == null || s.quality == 0) {
            return "";
        }
        try {
            return new JSONObject().put("quality", s.quality).put("brightness", s.centre).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public int getFlashQualityErrorType(long handle) {
        State s = state(handle);
        return s == null ? 0 : s.quality;
    }

    public float getProgress(long handle) {
        State s = state(handle);
        return s == null ? 0f : s.progress;
    }

    public int getFlashDetectFailedType(long handle) {
        State s = state(handle);
        return s == null ? -1 : s.failedType;
    }

    public byte[] nativeFlashGetImageBest(long handle) {
        State s = state(handle);
        return s == null ? null : s.best;
    }

    public String getFlashDeltaInfo(long handle, String resultJson, boolean passed, boolean hasVideo, String logs,
                                    String extra, byte[] video, byte[] whiteBalanceVideo, byte[] hdImage, int hdHeight,
                                    int hdWidth) {
        State s = state(handle);
        try {
            JSONObject delta = new JSONObject();
            delta.put("result", new JSONObject(resultJson));
            delta.put("passed", passed);
            delta.put("step", s == null ? -1 : s.step);
            delta.put("video_length", hasVideo && video != null ? video.length : 0);
            delta.put("white_balance_length", whiteBalanceVideo == null ? 0 : whiteBalanceVideo.length);
            delta.put("hd_image_length", hdImage == null ? 0 : hdImage.length);
            delta.put("hd_size", hdWidth + "*" + hdHeight);
            delta.put("logs", logs);
            return RenlaRelDelta.encodeJsonStr(delta.toString());
        } catch (JSONException e) {
            return "";
        }
    }

    private static void restart(State s) {
        s.step = 0;
        s.goodFrames = 0;
        s.flagged = 0;
        s.progress = 0f;
    }

    private static State state(long handle) {
        synchronized (handles) {
            return handles.get(handle);
        }
    }
}
