// Stand-in for the liveness SDK's native silent (FMP) liveness engine, whose library is not served:
// plain Java for the members the SDK calls. Each frame is judged from its own pixels (FaceFrame):
// step 0 checks the face's quality; step 1 gathers still frames (the face's brightness within 6 of
// the frame before), progress being the share of the 4 needed, and a moving face starts the count
// again; step 2 is the end, with failed type 0 once 4 still frames were seen and 3 when the
// timeout passed first. The delta is the outcome as JSON, encoded as the SDK's requests are.
package com.renlarel.action.fmp.liveness.lib.jni;

import com.renlarel.action.fmp.liveness.lib.callback.IDetectStatusCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RenlaRelFMPLiveDetector {
    private static final int STILL_FRAMES = 4;
    private static final Map<Long, State> handles = new HashMap<>();
    private static long nextHandle = 1L;

    private static final class State {
        long timeoutMs;
        long start;
        int step;
        int quality;
        int failedType = -1;
        int stillFrames;
        int lastCentre = -1;
        int frames;
        int[] rect = new int[4];
    }

    /** A new engine whose detection may last timeoutSeconds from now. */
    public long nativeCreateSilentHandle(int timeoutSeconds) {
        if (timeoutSeconds <= 0) {
            return 0L;
        }
        synchronized (handles) {
            State state = new State();
            state.timeoutMs = timeoutSeconds * 1000L;
            state.start = System.currentTimeMillis();
            long handle = nextHandle++;
            handles.put(handle, state);
            return handle;
        }
    }

    public void nativeSilentLiveDetect(long handle, byte[] frame, int width, int height, int orientation) {
        State s = state(handle);
        if (s == null || s.step == 2) {
            return;
        }
        s.frames++;
        if (System.currentTimeMillis() - s.start > s.timeoutMs) {
            s.step = 2;
            s.failedType = 3;
            return;
        }
        FaceFrame face = new FaceFrame(frame, width, height);
        s.rect = face.rect;
        s.quality = face.quality();
        if (s.quality != FaceFrame.QUALITY_OK) {
            s.step = 0;
            s.stillFrames = 0;
            s.lastCentre = -1;
            return;
        }
        s.step = 1;
        if (s.lastCentre >= 0 && Math.abs(face.centre - s.lastCentre) <= 6) {
            s.stillFrames++;
        } else {
            s.stillFrames = 0;
        }
        s.lastCentre = face.centre;
        if (s.stillFrames >= STILL_FRAMES) {
            s.step = 2;
            s.failedType = 0;
        }
    }

    public int getSilentCurrentStep(long handle) {
        State s = state(handle);
        return s == null ? 0 : s.step;
    }

    public int[] nativeGetCurFaceRect(long handle) {
        State s = state(handle);
        return s == null ? new int[4] : s.rect;
    }

    public String getFailedValue(long handle) {
        State s = state(handle);
        return s == null || s.quality == 0 ? "" : String.valueOf(s.quality);
    }

    public int getSilentQualityErrorType(long handle) {
        State s = state(handle);
        return s == null ? 0 : s.quality;
    }

    public float getProgress(long handle) {
        State s = state(handle);
        return s == null ? 0f : Math.min(1f, s.stillFrames / (float) STILL_FRAMES);
    }

    public int getSilentDetectFailedType(long handle) {
        State s = state(handle);
        return s == null ? -1 : s.failedType;
    }

    /** The native camera is not offered by this stand-in: nothing starts. */
    public boolean nativeStartFMPLiveDetectWithNDKCamera(long handle, int cameraId, long timeout, IDetectStatusCallback callback) {
        return false;
    }

    public void nativeEnableWhiteBalance(long handle, boolean enable) {
    }

    public void nativeSetBadImageTypes(long handle, int mode, int[] badTypes) {
    }

    public String getSilentDeltaInfo(long handle, String registrationDb, boolean addRegDb, boolean checkIr, String regId,
                                     String regLoginId, byte[] image, byte[] irImage, byte[] depthImage, int depthOffset,
                                     int packFormat) {
        State s = state(handle);
        if (s == null) {
            return "";
        }
        try {
            JSONObject delta = new JSONObject();
            delta.put("step", s.step);
            delta.put("failed_type", s.failedType);
            delta.put("frames", s.frames);
            delta.put("reg_id", regId);
            delta.put("image_length", image == null ? 0 : image.length);
            return RenlaRelDelta.encodeJsonStr(delta.toString());
        } catch (JSONException e) {
            return "";
        }
    }

    private static State state(long handle) {
        synchronized (handles) {
            return handles.get(handle);
        }
    }
}
